package com.lanberen.siga.util;

/**
 * Base64 text of bytes, used for the chat keys made from e-mail addresses (a database key may not
 * contain '.'). Standard alphabet with padding and no line breaks, so the same e-mail always gives
 * the same key.
 */
public class Base64 {

    public static String encode(byte[] bytes) {
        return android.util.Base64.encodeToString(bytes, android.util.Base64.NO_WRAP);
    }
}
