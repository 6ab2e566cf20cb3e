/*
 * Holds one permission name as a string constant under Manifest.permission, so code can refer to
 * it by field.
 */
package com.prilarel.infinity999sdk;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.parse.starter.permission.C2D_MESSAGE";
    }
}
