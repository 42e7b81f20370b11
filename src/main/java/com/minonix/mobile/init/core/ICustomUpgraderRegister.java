/*
 * Contract that maps names to ICustomUpgrader instances for a given Android Context.
 */
package com.minonix.mobile.init.core;

import android.content.Context;

import java.util.Map;

/**
 * Names an installation's custom upgraders. Implementations need a public no-argument constructor.
 */
public interface ICustomUpgraderRegister {

    Map<String, ICustomUpgrader> getCustomUpgraders(Context ctx);
}
