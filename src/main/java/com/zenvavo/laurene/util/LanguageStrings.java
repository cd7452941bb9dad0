/*
 * A single-value enum used as a singleton, whose getMessage returns its argument unchanged, null
 * included.
 */
package com.zenvavo.laurene.util;

/**
 * The engine's display texts as the app shows them. No translation ships with the app, so each
 * text is shown as the engine gives it.
 */
public enum LanguageStrings {
    LANGUAGE_STRINGS;

    public String getMessage(String text) {
        return text;
    }
}
