/*
 * Supplies an empty set of custom upgraders, and agrees to run only under the NFLS package name.
 */
package com.minonix.mobile.init.custom.nfls;

import android.content.Context;

import com.minonix.mobile.init.core.ICustomUpgrader;
import com.minonix.mobile.init.core.ICustomUpgraderRegister;

import java.util.HashMap;
import java.util.Map;

public class CustomUpgraderRegsiter implements ICustomUpgraderRegister {
    
    protected static final String NFLS = "com.minonix.jxt.nfls.parents";

    @Override
    public Map<String, ICustomUpgrader> getCustomUpgraders(Context ctx) {
        // Any other package throws, and the exception propagates out of Upgrader.init.
        if(!ctx.getPackageName().equals(NFLS)) {
            throw new RuntimeException("现场版本不是" + NFLS);
        }
        return new HashMap<String, ICustomUpgrader>();
    }

}
