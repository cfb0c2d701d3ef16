/*
 * Two small helpers: a null-or-empty string check, and a throwable rendered as the text that
 * printStackTrace writes.
 */
package com.singular.sdk.internal;

import java.io.PrintWriter;
import java.io.StringWriter;

final class Utils {

    private Utils() {
    }

    static boolean isEmptyOrNull(String value) {
        return value == null || value.isEmpty();
    }

    /** The throwable's class, message and stack trace as text. */
    static String formatException(Throwable throwable) {
        StringWriter text = new StringWriter();
        // The PrintWriter writes into the StringWriter, so its buffer ends up holding the whole
        // trace.
        throwable.printStackTrace(new PrintWriter(text));
        return text.toString();
    }
}
