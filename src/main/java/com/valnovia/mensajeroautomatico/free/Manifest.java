package com.valnovia.mensajeroautomatico.free;

/**
 * Holds the full name of the package's MAPS_RECEIVE permission as a constant.
 */
public final class Manifest {
  public static final class permission {
    public static final String MAPS_RECEIVE = "com.valnovia.mensajeroautomatico.free.permission.MAPS_RECEIVE";
  }
}
