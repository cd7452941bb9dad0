package com.zenvavo.laurene.util;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The engine's display texts in the app's language. The engine speaks English; a language whose
 * bundle (LanguageStrings_xx.properties beside this class) holds a text gives its translation,
 * and any other text is shown as the engine gives it.
 */
public enum LanguageStrings {
    LANGUAGE_STRINGS;

    public String getMessage(String text) {
        if (text == null || text.isEmpty()) {
            return text;
        }
        try {
            return ResourceBundle.getBundle(LanguageStrings.class.getName(), Locale.getDefault()).getString(text);
        } catch (MissingResourceException e) {
            return text;
        }
    }
}
