/*
 * Walks Upgrader.regs backwards by index. Each upgrade call runs the registered upgrader at its
 * index and hands it a chain for the index below. An upgrader can therefore recurse downward until
 * it reaches the step that starts at the recorded version, then apply itself on the way back up.
 */
package com.minonix.mobile.init.core;

/**
 * The registered upgraders up to and including one index of Upgrader.regs, run from the recorded
 * version onwards.
 */
public class UpgraderChain {

    private final int index;

    public UpgraderChain(int indexOfPreviousReg) {
        this.index = indexOfPreviousReg;
    }

    /**
     * Runs the upgrader at this index, which first runs the ones before it as needed. Passing the
     * first registered upgrader without meeting the recorded version means no chain reaches it.
     */
    public void upgrade(AbstractInitializer initer) throws Exception {
        if (index < 0) {
            throw new CannotUpgradeException("no upgrader starts from version " + initer.getOldVersion());
        }
        UpgraderReg reg = Upgrader.regs[index];
        reg.getUpgrader().upgrade(reg.getFromVersion(), reg.getNewVersion(), initer,
                new UpgraderChain(index - 1));
    }
}
