package com.lanberen.siga.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.UUID;

/**
 * A company a motorist can subscribe to. companyId is the company's registration number (CNPJ)
 * used in the subscription calls.
 */
@JsonIgnoreProperties (ignoreUnknown = true)
public class Account {
    private UUID id;
    private String name;
    private String companyId;
    private Settings settings;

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

    public String getCompanyId() {
        return companyId;
    }

    public void setCompanyId(String companyId) {
        this.companyId = companyId;
    }

    public Settings getSettings() {
        return settings;
    }

    public void setSettings(Settings settings) {
        this.settings = settings;
    }
}
