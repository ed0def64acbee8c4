/*
 * Geometry subclass that holds a polygon as a two-dimensional double array plus a public constant
 * type tag, "Polygon".
 */
package com.lanberen.siga.model;

import java.util.Arrays;

/**
 * Class to write polygons details.
 */
public class Polygon extends Geometry {
    /**
     * Public and final, so callers read it directly and every instance carries the same tag.
     */
    public final String type = "Polygon";
    private double[][] coordinates;

    public Polygon() {

    }

    /**
     * Keeps the caller's array reference rather than a copy, so later changes to that array show
     * through here.
     */
    public Polygon(double[][] coordinates) {
        this.coordinates = coordinates;
    }

    @Override
    public boolean within() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public double[][] getCoordinates() {
        return coordinates;
    }

    public void setCoordinates(double[][] coordinates) {
        this.coordinates = coordinates;
    }

    /**
     * Arrays.toString renders only the outer array, so each inner array prints as an array
     * identity string, not as its numbers.
     */
    @Override
    public String toString() {
        return "Polygon{" +
                "type='" + type + '\'' +
                ", coordinates=" + Arrays.toString(coordinates) +
                '}';
    }
}
