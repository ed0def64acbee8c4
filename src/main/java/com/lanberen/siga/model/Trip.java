/*
 * Groups a trip's UUID with its destination and its receiver; the setters store the references
 * they are given without checks, and every field is null until set.
 */
package com.lanberen.siga.model;

import java.util.UUID;

/**
 * A trip to a receiver's address.
 */
public class Trip {
    private UUID tripID;
    private Address destination;
    private Account receiver;

    public UUID getTripID() {
        return tripID;
    }

    public void setTripID(UUID tripID) {
        this.tripID = tripID;
    }

    public Address getDestination() {
        return destination;
    }

    public void setDestination(Address destination) {
        this.destination = destination;
    }

    public Account getReceiver() {
        return receiver;
    }

    public void setReceiver(Account receiver) {
        this.receiver = receiver;
    }
}
