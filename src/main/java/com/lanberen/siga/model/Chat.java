package com.lanberen.siga.model;

/**
 * A chat of the motorist, as kept under chat/user_chat/<user>/chats in the chat database. The
 * dates are epoch milliseconds; a chat is unread while dateLastMessage is after
 * dateLastMessageRead.
 */
public class Chat {
    private String id;
    private String name;
    private long date;
    private long dateLastMessage;
    private long dateLastMessageRead;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public long getDateLastMessage() {
        return dateLastMessage;
    }

    public void setDateLastMessage(long dateLastMessage) {
        this.dateLastMessage = dateLastMessage;
    }

    public long getDateLastMessageRead() {
        return dateLastMessageRead;
    }

    public void setDateLastMessageRead(long dateLastMessageRead) {
        this.dateLastMessageRead = dateLastMessageRead;
    }
}
