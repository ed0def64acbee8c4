/*
 * Carries one record: its identity, account and creator references, status and status text, an
 * observation, a location event, lists of document and attachment UUIDs, a signature UUID, three
 * Long values, two status codes and image strings. Jackson skips unknown JSON properties when
 * reading it. Instances come from three paths: the no-argument constructor plus setters, the
 * fifteen-argument constructor, or the nested Builder, which collects values and copies them into
 * a new Record in build. The three paths fill different subsets of fields. Only the setters reach
 * sendStatusCode and statusCode, and the long constructor also leaves generated, the image fields
 * and signatureResponsibleName unset.
 */
package com.lanberen.siga.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;
import java.util.UUID;

/**
 * Class to store information about records.
 */
@JsonIgnoreProperties (ignoreUnknown = true)
public class Record {
    private UUID id;
    private String documentId;
    private String type;
    private UUID accountId;
    private String accountName;
    private UUID creatorId;
    private String status;
    private String statusText;
    private String observation;
    private LocationEvent location;
    // UUID references, while attachmentImages and documentImages further down hold strings;
    // nothing in this class ties the UUID lists to the string lists by index or length.
    private List<UUID> documents;
    private List<UUID> attachments;
    private UUID signature;
    // created, generated and inserted are boxed Longs that stay null until set; this class fixes
    // no unit for them.
    private Long created;
    private Long generated;
    private Long inserted;
    // Primitive ints default to 0, and neither the long constructor nor the Builder sets them, so
    // both read 0 until setSendStatusCode or setStatusCode runs.
    private int sendStatusCode;
    private int statusCode;
    // Two fields declared on one line; both stay null unless a setter or the Builder fills them.
    private List<String> attachmentImages, documentImages;
    // signatureImage and signatureResponsibleName are set only through their setters or the
    // Builder; the long constructor takes neither.
    private String signatureImage, signatureResponsibleName;

    // Leaves every reference field null and both status codes at 0; Builder.build starts from this
    // constructor and then calls setters.
    public Record(){

    }

    // Parameters follow the field order but skip generated, so a caller passing values
    // positionally must not slip one in between created and inserted. Lists are stored by
    // reference, not copied.
    public Record(UUID id, String documentId, String type, UUID accountId, String accountName, UUID creatorId, String status, String statusText, String observation, LocationEvent location, List<UUID> documents, List<UUID> attachments, UUID signature, Long created, Long inserted) {
        this.id = id;
        this.documentId = documentId;
        this.type = type;
        this.accountId = accountId;
        this.accountName = accountName;
        this.creatorId = creatorId;
        this.status = status;
        this.statusText = statusText;
        this.observation = observation;
        this.location = location;
        this.documents = documents;
        this.attachments = attachments;
        this.signature = signature;
        this.created = created;
        this.inserted = inserted;
    }

    public UUID getId() {
        return id;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public String getDocumentId() {
        return documentId;
    }

    public void setDocumentId(String documentId) {
        this.documentId = documentId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public UUID getAccountId() {
        return accountId;
    }

    public void setAccountId(UUID accountId) {
        this.accountId = accountId;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public UUID getCreatorId() {
        return creatorId;
    }

    // Boxed, so it returns null when neither setGenerated nor the Builder supplied a value.
    public Long getGenerated() {
        return generated;
    }

    public void setGenerated(Long generated) {
        this.generated = generated;
    }

    public void setCreatorId(UUID creatorId) {
        this.creatorId = creatorId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getStatusText() {
        return statusText;
    }

    public void setStatusText(String statusText) {
        this.statusText = statusText;
    }

    public String getObservation() {
        return observation;
    }

    public void setObservation(String observation) {
        this.observation = observation;
    }

    public LocationEvent getLocation() {
        return location;
    }

    public void setLocation(LocationEvent location) {
        this.location = location;
    }

    // Returns the stored list itself, so a caller who changes it also changes this record.
    public List<UUID> getDocuments() {
        return documents;
    }

    public void setDocuments(List<UUID> documents) {
        this.documents = documents;
    }

    public List<UUID> getAttachments() {
        return attachments;
    }

    public void setAttachments(List<UUID> attachments) {
        this.attachments = attachments;
    }

    public UUID getSignature() {
        return signature;
    }

    public void setSignature(UUID signature) {
        this.signature = signature;
    }

    public Long getCreated() {
        return created;
    }

    public void setCreated(Long created) {
        this.created = created;
    }

    public Long getInserted() {
        return inserted;
    }

    public void setInserted(Long inserted) {
        this.inserted = inserted;
    }

    // Reads 0 on any Record made by a constructor or the Builder, until setSendStatusCode is
    // called.
    public int getSendStatusCode() {
        return sendStatusCode;
    }

    public void setSendStatusCode(int sendStatusCode) {
        this.sendStatusCode = sendStatusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public void setAttachmentImages(List<String> attachmentImages){
        this.attachmentImages = attachmentImages;
    }

    public List<String> getAttachmentImages(){
        return this.attachmentImages;
    }

    public void setDocumentImages(List<String> documentImages){
        this.documentImages = documentImages;
    }

    public List<String> getDocumentImages(){
        return this.documentImages;
    }

    public void setSignatureImage(String signatureImage){
        this.signatureImage = signatureImage;
    }

    public String getSignatureImage() {
        return signatureImage;
    }

    public String getSignatureResponsibleName() {
        return signatureResponsibleName;
    }

    public void setSignatureResponsibleName(String signatureResponsibleName) {
        this.signatureResponsibleName = signatureResponsibleName;
    }

    // Lists seventeen fields but leaves out generated, attachmentImages, documentImages,
    // signatureImage and signatureResponsibleName, so those never appear in this output.
    @Override
    public String toString() {
        return "Record{" +
                "id=" + id +
                ", documentId='" + documentId + '\'' +
                ", type='" + type + '\'' +
                ", accountId=" + accountId +
                ", accountName='" + accountName + '\'' +
                ", creatorId=" + creatorId +
                ", status='" + status + '\'' +
                ", statusText='" + statusText + '\'' +
                ", observation='" + observation + '\'' +
                ", location=" + location +
                ", documents=" + documents +
                ", attachments=" + attachments +
                ", signature=" + signature +
                ", created=" + created +
                ", inserted=" + inserted +
                ", sendStatusCode=" + sendStatusCode +
                ", statusCode=" + statusCode +
                '}';
    }

    // Fluent builder: each method stores one value and returns this same builder so calls chain,
    // and nothing is validated. Any field not given stays null in the built Record. It has no
    // fields for sendStatusCode or statusCode. For example, aRecord().id(u).status("s").build()
    // yields a Record with id u and status "s", every other reference null and both codes 0.
    public static final class Builder {
        private UUID id;
        private String documentId;
        private String signatureResponsibleName;
        private String type;
        private UUID accountId;
        private String accountName;
        private UUID creatorId;
        private String status;
        private String statusText;
        private String observation;
        private LocationEvent location;
        private List<UUID> documents;
        private List<UUID> attachments;
        private UUID signature;
        private Long created;
        private Long generated;
        private Long inserted;
        private List<String> attachmentImages, documentImages;
        private String signatureImage;

        /**
         * Static factory equal to new Builder(); each call gives a separate builder whose fields
         * all start null.
         */
        public static Builder aRecord() {
            return new Builder();
        }

        /**
         * Calling the same method twice keeps only the last value, since each call overwrites the
         * field.
         */
        public Builder id(UUID id) {
            this.id = id;
            return this;
        }

        public Builder documentId(String documentId) {
            this.documentId = documentId;
            return this;
        }

        public Builder signatureResponsibleName(String signatureResponsibleName) {
            this.signatureResponsibleName = signatureResponsibleName;
            return this;
        }

        public Builder type(String type) {
            this.type = type;
            return this;
        }

        public Builder accountId(UUID accountId) {
            this.accountId = accountId;
            return this;
        }

        public Builder accountName(String accountName) {
            this.accountName = accountName;
            return this;
        }

        public Builder creatorId(UUID creatorId) {
            this.creatorId = creatorId;
            return this;
        }

        public Builder status(String status) {
            this.status = status;
            return this;
        }

        public Builder statusText(String statusText) {
            this.statusText = statusText;
            return this;
        }

        public Builder observation(String observation) {
            this.observation = observation;
            return this;
        }

        public Builder location(LocationEvent location) {
            this.location = location;
            return this;
        }

        /**
         * Stores the list reference, so the built Record shares this list with the caller.
         */
        public Builder documents(List<UUID> documents) {
            this.documents = documents;
            return this;
        }

        public Builder attachments(List<UUID> attachments) {
            this.attachments = attachments;
            return this;
        }

        public Builder signature(UUID signature) {
            this.signature = signature;
            return this;
        }

        public Builder created(Long created) {
            this.created = created;
            return this;
        }
        /**
         * generated is among the values the Builder can set but the long Record constructor
         * cannot.
         */
        public Builder generated(Long generated){
            this.generated = generated;
            return this;
        }

        public Builder inserted(Long inserted) {
            this.inserted = inserted;
            return this;
        }

        public Builder attachmentImages(List<String> attachmentImages) {
            this.attachmentImages = attachmentImages;
            return this;
        }

        public Builder documentImages(List<String> documentImages) {
            this.documentImages = documentImages;
            return this;
        }

        public Builder signatureImage(String signatureImage) {
            this.signatureImage = signatureImage;
            return this;
        }

        /**
         * Creates a Record through the no-argument constructor and copies all twenty builder
         * fields into it with setters. The builder keeps its values afterwards, so a second build
         * yields another Record that shares the same list and UUID instances. Status codes are not
         * copied because the builder holds none.
         */
        public Record build() {
            Record record = new Record();
            record.setId(id);
            record.setDocumentId(documentId);
            record.setType(type);
            record.setAccountId(accountId);
            record.setAccountName(accountName);
            record.setCreatorId(creatorId);
            record.setStatus(status);
            record.setStatusText(statusText);
            record.setObservation(observation);
            record.setLocation(location);
            record.setDocuments(documents);
            record.setAttachments(attachments);
            record.setSignature(signature);
            record.setCreated(created);
            record.setGenerated(generated);
            record.setInserted(inserted);
            record.setSignatureImage(signatureImage);
            record.setDocumentImages(documentImages);
            record.setAttachmentImages(attachmentImages);
            // signatureResponsibleName is set last. Its builder field sits near the top, but the
            // order of these setter calls has no effect because each writes a separate field.
            record.setSignatureResponsibleName(signatureResponsibleName);
            return record;
        }
    }
}
