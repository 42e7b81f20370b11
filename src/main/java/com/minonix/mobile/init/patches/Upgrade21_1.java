package com.minonix.mobile.init.patches;

/**
 * Upgrade 21 -> 21.1.
 */
public class Upgrade21_1 extends TablePatch {
}
