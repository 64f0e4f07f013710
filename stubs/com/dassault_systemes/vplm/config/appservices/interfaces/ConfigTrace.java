// Stand-in for the platform's ConfigTrace (not to be had here): one line a call on standard error.
package com.dassault_systemes.vplm.config.appservices.interfaces;

public class ConfigTrace {

  public static void TraceIn(String program, String method) {
    System.err.println("[" + program + "] > " + method);
  }

  public static void TraceOut(String program) {
    System.err.println("[" + program + "] <");
  }

  public static void Trace(String program, String message) {
    System.err.println("[" + program + "] " + message);
  }
}
