package com.lanberen.siga.model;

import java.util.List;
import java.util.Objects;

/**
 * A message of a chat, as kept under chat/message_chat/<chatId> in the chat database. date is
 * epoch milliseconds; notificationId is the id of the notification that announced it. Two messages
 * are equal when their date, sender e-mail and text are.
 */
public class ChatMessage {
    private long date;
    private String message;
    private String userEmail;
    private String userName;
    private int notificationId;
    private List<UserChat> participants;

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getUserEmail() {
        return userEmail;
    }

    public void setUserEmail(String userEmail) {
        this.userEmail = userEmail;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public int getNotificationId() {
        return notificationId;
    }

    public void setNotificationId(int notificationId) {
        this.notificationId = notificationId;
    }

    public List<UserChat> getParticipants() {
        return participants;
    }

    public void setParticipants(List<UserChat> participants) {
        this.participants = participants;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ChatMessage)) return false;
        ChatMessage other = (ChatMessage) o;
        return date == other.date && Objects.equals(userEmail, other.userEmail) && Objects.equals(message, other.message);
    }

    @Override
    public int hashCode() {
        return Objects.hash(date, userEmail, message);
    }
}
