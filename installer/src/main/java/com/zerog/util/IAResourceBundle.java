package com.zerog.util;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The installer's localized texts, from com/zerog/util/InstallerText.properties.
 */
public class IAResourceBundle {

    private static final ResourceBundle bundle = ResourceBundle.getBundle("com.zerog.util.InstallerText");

    /** The text for the key, or the key itself when the bundle has none. */
    public static String getValue(String key) {
        try {
            return bundle.getString(key);
        } catch (MissingResourceException e) {
            return key;
        }
    }
}
