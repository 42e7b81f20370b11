package com.minonix.mobile.init.patches;

/**
 * Upgrade 20.7 -> 21.
 */
public class Upgrade21 extends TablePatch {
}
