/*
 * Holds the app's own C2D_MESSAGE permission name as a constant.
 */
package com.tordania.solarsalestracker;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="com.tordania.solarsalestracker.permission.C2D_MESSAGE";
  }
}
