/*
 * Loads one shared message bundle from this package when the class initializes, and looks its
 * messages up by key.
 */
package com.ge.dspmicro.autoenroll.certificate.impl;

import java.util.ResourceBundle;

/**
 * Gives the bundle's messages, read from messages.properties beside this class.
 */
public class Resources {
    private static final Resources _instance = new Resources();

    private final ResourceBundle bundle = ResourceBundle.getBundle("com.ge.dspmicro.autoenroll.certificate.impl.messages");

    public static Resources getInstance() {
        return _instance;
    }

    public String getString(String key) {
        // ResourceBundle.getString throws MissingResourceException for an unknown key, and
        // NullPointerException for a null one.
        return bundle.getString(key);
    }
}
