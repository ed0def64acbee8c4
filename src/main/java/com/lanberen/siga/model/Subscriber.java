/*
 * Holds a subscriber's UUID, name, joined value, admin flag and motoristAssociate flag. Jackson
 * skips unknown JSON properties when reading it. Its toString renders the object as JSON through
 * Gson rather than by building the text by hand.
 */
package com.lanberen.siga.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.google.gson.Gson;

import java.util.UUID;

@JsonIgnoreProperties (ignoreUnknown = true)
public class Subscriber {
    private UUID id;
    private String name;
    private Long joined;
    // Boxed, so isAdmin can return null when the value was never set, and unboxing that result
    // into a boolean throws NullPointerException.
    private Boolean admin;
    // Primitive, so it reads false when never set, unlike admin above.
    private boolean motoristAssociate;

    public UUID getId() {
        return id;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getJoined() {
        return joined;
    }

    public void setJoined(Long joined) {
        this.joined = joined;
    }

    public Boolean isAdmin() {
        return admin;
    }

    public void setAdmin(Boolean admin) {
        this.admin = admin;
    }

    public boolean isMotoristAssociate() {
        return motoristAssociate;
    }

    public void setMotoristAssociate(boolean motoristAssociate) {
        this.motoristAssociate = motoristAssociate;
    }

    @Override
    public String toString() {
       // Creates a new Gson on each call and serializes this object's fields; by default Gson
       // leaves out null fields, so an unset name, joined or admin does not appear in the text.
       return new Gson().toJson(this);
    }
}
