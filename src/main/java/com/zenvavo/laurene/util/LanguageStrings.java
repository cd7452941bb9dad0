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

    /** The bundle of the language last asked for (null when there is none), looked up once per language. */
    private Locale locale;
    private ResourceBundle bundle;

    public synchronized String getMessage(String text) {
        if (text == null || text.isEmpty()) {
            return text;
        }
        if (!Locale.getDefault().equals(locale)) {
            locale = Locale.getDefault();
            try {
                bundle = ResourceBundle.getBundle(LanguageStrings.class.getName(), locale);
            } catch (MissingResourceException e) {
                bundle = null;
            }
        }
        return (bundle != null && bundle.containsKey(text)) ? bundle.getString(text) : text;
    }
}
