/*
 * An Exception that carries a title alongside its message, so an alert can show both; the message
 * is kept by Exception itself and read through getMessage.
 */
package com.zenvavo.laurene.util;

/**
 * An error with the title and message an alert shows for it.
 */
public class AppException extends Exception {
    private final String title;

    public AppException(String title, String message) {
        super(message);
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
