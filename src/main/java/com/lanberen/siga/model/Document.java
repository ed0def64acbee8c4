/*
 * Abstract base that stores a document's type, identifier, an image reference kept as a UUID and
 * an expiry value kept as a primitive long. Values arrive either all at once through the
 * four-argument constructor or one by one through the setters after the no-argument constructor.
 */
package com.lanberen.siga.model;

import java.util.UUID;

/**
 * Class to write documents type information. Abstract, so only subclasses can be instantiated.
 */
public abstract class Document {

    private String documentType;
    private String documentId;
    private UUID documentImage;
    /**
     * Primitive long, so an expiry that was never set reads as 0 rather than null; this class
     * fixes no unit for it.
     */
    private long expireAt;

    public Document(String documentType, String documentId, UUID documentImage, long expireAt) {
        this.documentType = documentType;
        this.documentId = documentId;
        this.documentImage = documentImage;
        this.expireAt = expireAt;
    }

    /**
     * Leaves the three reference fields null and expireAt at 0 until the setters fill them.
     */
    public Document() {
    }

    public String getDocumentType() {
        return documentType;
    }

    public void setDocumentType(String documentType) {
        this.documentType = documentType;
    }

    public String getDocumentId() {
        return documentId;
    }

    public void setDocumentId(String documentId) {
        this.documentId = documentId;
    }

    public UUID getDocumentImage() {
        return documentImage;
    }

    public void setDocumentImage(UUID documentImage) {
        this.documentImage = documentImage;
    }

    public long getExpireAt() {
        return expireAt;
    }

    public void setExpireAt(long expireAt) {
        this.expireAt = expireAt;
    }
}
