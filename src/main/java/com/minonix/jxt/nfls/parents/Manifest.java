/*
 * Holds the app's custom permission name as a compile-time string constant.
 */
package com.minonix.jxt.nfls.parents;

public final class Manifest {
     public static final class permission {
        public static final String JPUSH_MESSAGE="com.minonix.jxt.nfls.parents.permission.JPUSH_MESSAGE";
     }
}
