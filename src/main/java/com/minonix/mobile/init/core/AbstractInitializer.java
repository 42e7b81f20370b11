/*
 * Defines the version contract for stored data: subclasses report the current and the recorded
 * version, save a version and rebuild the data. init runs doInit before saving getNewVersion, so
 * if doInit throws, no new version is recorded.
 */
package com.minonix.mobile.init.core;

/**
 * Knows the current version and the recorded one, and can build the stored data from nothing.
 */
public abstract class AbstractInitializer {

    public abstract String getNewVersion();

    public abstract String getOldVersion();

    public abstract void saveVersion(String newVersion);

    public abstract void doInit();

    /**
     * Builds the data from nothing and records the current version.
     */
    public void init() {
        doInit();
        saveVersion(getNewVersion());
    }
}
