package com.minonix.mobile.init.patches;

/**
 * Upgrade 21.1 -> 21.2.
 */
public class Upgrade21_2 extends TablePatch {
}
