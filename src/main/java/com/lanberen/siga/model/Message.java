/*
 * A plain bean with no logic and no JSON annotations, holding one row of the local messages table.
 */
package com.lanberen.siga.model;

/**
 * A message of the local messages table. id is the row's _id; the dates are epoch milliseconds
 * and stay null until known.
 */
public class Message {
    /**
     * A primitive long, so it reads 0 until the row's _id is set.
     */
    private long id;
    private String body;
    /**
     * Sender and receiver each have an id and a separate text field, set independently; nothing
     * keeps the two matched.
     */
    private String senderId;
    private String sender;
    private String receiverId;
    private String receiver;
    /**
     * A boxed Long: assigning a null date to a long unboxes it and throws NullPointerException, so
     * check for null first.
     */
    private Long dateSent;
    private Long dateReceived;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getSenderId() {
        return senderId;
    }

    public void setSenderId(String senderId) {
        this.senderId = senderId;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public String getReceiverId() {
        return receiverId;
    }

    public void setReceiverId(String receiverId) {
        this.receiverId = receiverId;
    }

    public String getReceiver() {
        return receiver;
    }

    public void setReceiver(String receiver) {
        this.receiver = receiver;
    }

    public Long getDateSent() {
        return dateSent;
    }

    public void setDateSent(Long dateSent) {
        this.dateSent = dateSent;
    }

    public Long getDateReceived() {
        return dateReceived;
    }

    public void setDateReceived(Long dateReceived) {
        this.dateReceived = dateReceived;
    }
}
