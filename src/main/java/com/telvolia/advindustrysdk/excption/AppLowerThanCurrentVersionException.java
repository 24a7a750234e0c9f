/*
 * Checked exception carrying only a message; tests expect it for downgrades.
 */
package com.telvolia.advindustrysdk.excption;

public class AppLowerThanCurrentVersionException extends Exception {
    public AppLowerThanCurrentVersionException(String message) {
        super(message);
    }
}
