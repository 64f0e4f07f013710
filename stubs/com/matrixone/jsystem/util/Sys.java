// Stand-in for the ENOVIA kernel's com.matrixone.jsystem.util.Sys (the host cannot be had here).
package com.matrixone.jsystem.util;

public class Sys {

  public static String getEnv(String name) {
    return System.getenv(name);
  }
}
