/*
 * Holds a battery's charge as a nullable Float and its charge mode as a free string, with plain
 * accessors and a toString that prints both, showing null for any value not set.
 */
package com.lanberen.siga.model;

/**
 * Class to store and read battery information.
 */
public class Battery {
    private Float charge;
    private String chargeMode;

    public Float getCharge() {
        return charge;
    }

    public void setCharge(Float charge) {
        this.charge = charge;
    }

    public String getChargeMode() {
        return chargeMode;
    }

    public void setChargeMode(String chargeMode) {
        this.chargeMode = chargeMode;
    }

    @Override
    public String toString() {
        return "Battery{" +
                "charge=" + charge +
                ", chargeMode=" + chargeMode +
                '}';
    }
}
