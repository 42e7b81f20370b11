package com.minonix.mobile.init.core;

/**
 * An upgrade step that one installation adds to the registered ones.
 */
public interface ICustomUpgrader {
}
