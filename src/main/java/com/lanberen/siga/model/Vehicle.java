package com.lanberen.siga.model;

/**
 * A vehicle, known by its number plate.
 */
public class Vehicle {
    private String numberPlate;

    public String getNumberPlate() {
        return numberPlate;
    }

    public void setNumberPlate(String numberPlate) {
        this.numberPlate = numberPlate;
    }
}
