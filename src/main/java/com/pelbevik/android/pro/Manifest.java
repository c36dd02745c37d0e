/*
 * Holds the full name of the app's C2D_MESSAGE permission as a string constant.
 */
package com.pelbevik.android.pro;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="com.pelbevik.android.pro.permission.C2D_MESSAGE";
  }
}
