package com.minonix.mobile.init.core;

/**
 * Brings stored data from one version to the next.
 */
public interface IUpgrader {

    /**
     * @param chain the upgraders before this one, or null when there are none
     */
    void upgrade(String fromVersion, String toVersion, AbstractInitializer initer, UpgraderChain chain)
            throws Exception;
}
