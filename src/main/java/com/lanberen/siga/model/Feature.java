/*
 * Wraps one geometry, whose type must extend Geometry, together with a string-to-string property
 * map and an optional style, under a type tag fixed to "Feature". Jackson is told to skip unknown
 * JSON properties when it reads this class. The geometry is the only value required at
 * construction. Properties and style stay null until their setters run.
 */
package com.lanberen.siga.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Map;

/**
 * Class to write features.
 */

@JsonIgnoreProperties (ignoreUnknown = true)
public class Feature <T extends Geometry>{

    // Final and set inline, so every instance reports "Feature"; there is no setter, and getType
    // returns this value.
    private final String type = "Feature";
    private T geometry;
    private Map<String,String> properties;
    private FeatureStyle featureStyle;

    // The only constructor, so each Feature starts with the given geometry, which may be null, and
    // with null properties and style.
    public Feature(T geometry){
        this.geometry = geometry;
    }

    public T getGeometry(){
        return geometry;
    }

    public void setGeometry(T geometry){
        this.geometry = geometry;
    }

    public Map<String, String> getProperties(){
        return properties;
    }

    public void setProperties(Map<String, String> properties){
        this.properties = properties;
    }

    public FeatureStyle getFeatureStyle(){
        return featureStyle;
    }

    public void setFeatureStyle(FeatureStyle featureStyle){
        this.featureStyle = featureStyle;
    }

    // Prints type, style, geometry and properties, in that order, using each member's own
    // toString.
    @Override
    public String toString() {
        return "Feature{" +
                "type='" + type + '\'' +
                ", featureStyle=" + featureStyle +
                ", geometry=" + geometry +
                ", properties=" + properties +
                '}';
    }

    public String getType(){
        return this.type;
    }
}
