package com.lanberen.siga.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.File;
import java.util.List;
import java.util.UUID;

/**
 * The motorist using the app, as the server stores and returns it. Every field is an object, so a
 * Motorist built for a partial update (PATCH) carries only the fields that were set.
 */
@JsonIgnoreProperties (ignoreUnknown = true)
public class Motorist {
    private UUID id;
    private String firstName;
    private String lastName;
    private String email;
    private String documentId;
    /**
     * Country code of the document, such as "br".
     */
    private String country;
    /**
     * Epoch milliseconds.
     */
    private Long dateOfBirth;
    private String maritalStatus;
    private String spouseName;
    private Address address;
    private DriverLicense driverLicense;
    private List<String> phones;
    /**
     * Image ids; the images themselves are sent as separate multipart files.
     */
    private UUID profileImage;
    private UUID documentImage;
    /**
     * Local image files to upload. Transient and ignored by Jackson, so they never go into the
     * JSON, neither to the server nor to the stored copy.
     */
    private transient File profileImageFile;
    private transient File documentImageFile;
    /**
     * Filled by the server with the addresses the images are served from.
     */
    private String urlProfileImage;
    private String urlDocumentImage;
    private App app;
    private Credentials credentials;
    /**
     * The companies the motorist is subscribed to.
     */
    private List<Subscriber> subscribers;

    public UUID getId() {
        return id;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getDocumentId() {
        return documentId;
    }

    public void setDocumentId(String documentId) {
        this.documentId = documentId;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public Long getDateOfBirth() {
        return dateOfBirth;
    }

    public void setDateOfBirth(Long dateOfBirth) {
        this.dateOfBirth = dateOfBirth;
    }

    public String getMaritalStatus() {
        return maritalStatus;
    }

    public void setMaritalStatus(String maritalStatus) {
        this.maritalStatus = maritalStatus;
    }

    public String getSpouseName() {
        return spouseName;
    }

    public void setSpouseName(String spouseName) {
        this.spouseName = spouseName;
    }

    public Address getAddress() {
        return address;
    }

    public void setAddress(Address address) {
        this.address = address;
    }

    public DriverLicense getDriverLicense() {
        return driverLicense;
    }

    public void setDriverLicense(DriverLicense driverLicense) {
        this.driverLicense = driverLicense;
    }

    public List<String> getPhones() {
        return phones;
    }

    public void setPhones(List<String> phones) {
        this.phones = phones;
    }

    public UUID getProfileImage() {
        return profileImage;
    }

    public void setProfileImage(UUID profileImage) {
        this.profileImage = profileImage;
    }

    public UUID getDocumentImage() {
        return documentImage;
    }

    public void setDocumentImage(UUID documentImage) {
        this.documentImage = documentImage;
    }

    @JsonIgnore
    public File getProfileImageFile() {
        return profileImageFile;
    }

    public void setProfileImageFile(File profileImageFile) {
        this.profileImageFile = profileImageFile;
    }

    @JsonIgnore
    public File getDocumentImageFile() {
        return documentImageFile;
    }

    public void setDocumentImageFile(File documentImageFile) {
        this.documentImageFile = documentImageFile;
    }

    public String getUrlProfileImage() {
        return urlProfileImage;
    }

    public void setUrlProfileImage(String urlProfileImage) {
        this.urlProfileImage = urlProfileImage;
    }

    public String getUrlDocumentImage() {
        return urlDocumentImage;
    }

    public void setUrlDocumentImage(String urlDocumentImage) {
        this.urlDocumentImage = urlDocumentImage;
    }

    public App getApp() {
        return app;
    }

    public void setApp(App app) {
        this.app = app;
    }

    public Credentials getCredentials() {
        return credentials;
    }

    public void setCredentials(Credentials credentials) {
        this.credentials = credentials;
    }

    public List<Subscriber> getSubscribers() {
        return subscribers;
    }

    public void setSubscribers(List<Subscriber> subscribers) {
        this.subscribers = subscribers;
    }
}
