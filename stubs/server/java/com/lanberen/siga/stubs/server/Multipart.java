// Part of the stand-in for the SIGA backend REST server: reads multipart/form-data request bodies.
package com.lanberen.siga.stubs.server;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A small multipart/form-data parser: boundary, part headers, name and bytes.
 */
final class Multipart {

    /**
     * One part of the body.
     */
    static final class Part {
        final String name;
        final String contentType;
        final byte[] bytes;

        Part(String name, String contentType, byte[] bytes) {
            this.name = name;
            this.contentType = contentType;
            this.bytes = bytes;
        }

        /**
         * The bytes as text in the part's charset, UTF-8 when it names none.
         */
        String text() {
            String charset = param(contentType, "charset");
            return new String(bytes, charset != null && Charset.isSupported(charset) ? Charset.forName(charset) : StandardCharsets.UTF_8);
        }
    }

    private final List<Part> parts;

    private Multipart(List<Part> parts) {
        this.parts = parts;
    }

    /**
     * Returns null when the content type is not multipart or carries no boundary.
     */
    static Multipart parse(String contentType, byte[] body) {
        String boundary = param(contentType, "boundary");
        if (contentType == null || !contentType.toLowerCase(Locale.ROOT).startsWith("multipart/") || boundary == null) {
            return null;
        }
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] next = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        List<Part> parts = new ArrayList<>();

        int pos = indexOf(body, delimiter, 0);
        if (pos < 0) {
            return new Multipart(parts);
        }
        pos += delimiter.length;
        while (pos + 1 < body.length && !(body[pos] == '-' && body[pos + 1] == '-')) {
            // Skips the rest of the delimiter line.
            int lineEnd = indexOf(body, new byte[] {'\r', '\n'}, pos);
            if (lineEnd < 0) {
                break;
            }
            int headersStart = lineEnd + 2;
            int headersEnd = indexOf(body, new byte[] {'\r', '\n', '\r', '\n'}, headersStart);
            if (headersEnd < 0) {
                break;
            }
            int end = indexOf(body, next, headersEnd + 4);
            if (end < 0) {
                break;
            }

            String name = null;
            String type = null;
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            for (String header : headers.split("\r\n")) {
                int colon = header.indexOf(':');
                if (colon < 0) {
                    continue;
                }
                String key = header.substring(0, colon).trim().toLowerCase(Locale.ROOT);
                String value = header.substring(colon + 1).trim();
                if (key.equals("content-disposition")) {
                    name = param(value, "name");
                } else if (key.equals("content-type")) {
                    type = value;
                }
            }
            byte[] bytes = new byte[end - (headersEnd + 4)];
            System.arraycopy(body, headersEnd + 4, bytes, 0, bytes.length);
            parts.add(new Part(name, type, bytes));

            pos = end + next.length;
        }
        return new Multipart(parts);
    }

    Part first(String name) {
        for (Part part : parts) {
            if (name.equals(part.name)) {
                return part;
            }
        }
        return null;
    }

    List<Part> all(String name) {
        List<Part> found = new ArrayList<>();
        for (Part part : parts) {
            if (name.equals(part.name)) {
                found.add(part);
            }
        }
        return found;
    }

    /**
     * Reads a `key=value` or `key="value"` parameter of a header value; the key must match exactly,
     * so "name" does not match "filename".
     */
    private static String param(String headerValue, String key) {
        if (headerValue == null) {
            return null;
        }
        for (String piece : headerValue.split(";")) {
            String p = piece.trim();
            int eq = p.indexOf('=');
            if (eq > 0 && p.substring(0, eq).trim().equalsIgnoreCase(key)) {
                String value = p.substring(eq + 1).trim();
                if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                    value = value.substring(1, value.length() - 1);
                }
                return value;
            }
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
