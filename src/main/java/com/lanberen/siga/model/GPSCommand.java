package com.lanberen.siga.model;

/**
 * A remote command from the motorist's Firestore commands collection. command names the rule
 * that handles it and value is its argument; receiveAt (epoch milliseconds, 0 until handled) and
 * message are written back as the receipt.
 */
public class GPSCommand {
    /**
     * The id of the command's document, which the document also holds as a field, so the receipt
     * is written back to it.
     */
    private String commandId;
    private String command;
    private String value;
    private long receiveAt;
    private String message;

    public String getCommandId() {
        return commandId;
    }

    public void setCommandId(String commandId) {
        this.commandId = commandId;
    }

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public long getReceiveAt() {
        return receiveAt;
    }

    public void setReceiveAt(long receiveAt) {
        this.receiveAt = receiveAt;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
