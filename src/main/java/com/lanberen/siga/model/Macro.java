/*
 * Pairs a sequence identifier with a text, both strings kept in package-private fields that other
 * model classes can reach directly.
 */
package com.lanberen.siga.model;

public class Macro {
    String seqId;
    String text;

    public void setSeqId(String seqId) {
        this.seqId = seqId;
    }

    public String getSeqId() {

        return seqId;
    }

    public void setText(String text) {

        this.text = text;
    }

    public String getText() {
        return text;
    }
}
