package com.alreria.instrumentation.utils;

public class OsUtils {
  public static boolean isWindows() {
    return System.getProperty("os.name").startsWith("Windows");
  }

  /** The file name of a launcher script: name.bat on Windows, name.sh elsewhere. */
  public static String getScript(String name) {
    return name + (isWindows() ? ".bat" : ".sh");
  }
}
