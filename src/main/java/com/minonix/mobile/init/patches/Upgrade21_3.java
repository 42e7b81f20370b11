package com.minonix.mobile.init.patches;

/**
 * Upgrade 21.2 -> 21.3.
 */
public class Upgrade21_3 extends TablePatch {
}
