/*
 * A recursive Jackson bean: each category holds a list of the same type, so the categories form a
 * tree of any depth.
 */
package com.lanberen.siga.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * A denouncement category and its subcategories, which may have their own.
 */
@JsonIgnoreProperties (ignoreUnknown = true)
public class DenouncementCategory {
    private String name;
    // Null when the JSON omits it, so code walking the tree must check for null as well as for an
    // empty list.
    private List<DenouncementCategory> subcategories;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<DenouncementCategory> getSubcategories() {
        return subcategories;
    }

    public void setSubcategories(List<DenouncementCategory> subcategories) {
        this.subcategories = subcategories;
    }
}
