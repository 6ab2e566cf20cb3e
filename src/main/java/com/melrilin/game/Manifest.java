/*
 * Exposes the custom C2D_MESSAGE permission name as a compile-time constant.
 */
package com.melrilin.game;

public final class Manifest { 
    public static final class permission { 
        public static final String C2D_MESSAGE="com.parse.starter.permission.C2D_MESSAGE";
    } 
}
