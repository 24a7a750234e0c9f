/*
 * Checked exception carrying only a message; tests expect it for missing properties.
 */
package com.telvolia.advindustrysdk.excption;

public class PropertiesNotFoundException extends Exception {
    public PropertiesNotFoundException(String message) {
        super(message);
    }
}
