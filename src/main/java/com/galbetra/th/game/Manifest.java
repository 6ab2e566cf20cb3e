/*
 * Holds a permission name string constant nested under class permission.
 */
package com.galbetra.th.game;

public final class Manifest {

  public static final class permission {
    public static final String C2D_MESSAGE = "com.parse.starter.permission.C2D_MESSAGE";
  }
}
