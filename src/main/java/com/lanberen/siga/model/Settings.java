/*
 * Holds a single motoristAssociate flag as a primitive boolean, so it reads false until set.
 */
package com.lanberen.siga.model;

public class Settings {
    private boolean motoristAssociate;

    public boolean isMotoristAssociate() {
        return motoristAssociate;
    }

    public void setMotoristAssociate(boolean motoristAssociate) {
        this.motoristAssociate = motoristAssociate;
    }
}
