package com.lanberen.siga.model;

/**
 * Contains different methods about geometries.
 */
public abstract class Geometry {
    /**
     * Each subclass supplies its own test; no shared logic lives here.
     */
    public abstract boolean within();
}
