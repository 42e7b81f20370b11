/*
 * Checked exception that UpgraderChain and TablePatch throw when no registered step starts from
 * the recorded version.
 */
package com.minonix.mobile.init.core;

/**
 * The recorded data cannot be brought to the current version.
 */
public class CannotUpgradeException extends Exception {

    public CannotUpgradeException(String message) {
        super(message);
    }
}
