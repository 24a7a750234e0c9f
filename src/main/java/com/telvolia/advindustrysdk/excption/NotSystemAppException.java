/*
 * Checked exception carrying only a message; tests expect it for non-system apps.
 */
package com.telvolia.advindustrysdk.excption;

public class NotSystemAppException extends Exception {
    public NotSystemAppException(String message) {
        super(message);
    }
}
