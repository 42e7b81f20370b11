/*
 * Immutable record that ties one IUpgrader to its start and end version. UpgraderChain reads the
 * three getters and passes the two versions as the fromVersion and toVersion arguments of upgrade,
 * together with a chain for the entry below.
 */
package com.minonix.mobile.init.core;

/**
 * One registered upgrade step: the upgrader that brings data from fromVersion to newVersion.
 */
public class UpgraderReg {

    private final String fromVersion;
    private final String newVersion;
    private final IUpgrader upgrader;

    /**
     * versionCode and description name the release that brought the step; nothing reads them.
     */
    public UpgraderReg(String fromVersion, String newVersion, IUpgrader upgrader, int versionCode,
            String description) {
        this.fromVersion = fromVersion;
        this.newVersion = newVersion;
        this.upgrader = upgrader;
    }

    public String getFromVersion() {
        return fromVersion;
    }

    public String getNewVersion() {
        return newVersion;
    }

    public IUpgrader getUpgrader() {
        return upgrader;
    }
}
