/*
 * Holds the tools folder path together with one AndroidUtils and one CmdUtils created per
 * instance, so the rearrangement code gets its paths and command runners from a single object.
 */
package com.alreria.android.installer;

import com.alreria.instrumentation.utils.CmdUtils;

class AndroidInstrumentationProperties {
  private final String baseInstrumentPath;
  private final AndroidUtils androidUtils = new AndroidUtils();
  private final CmdUtils cmdUtils = new CmdUtils();

  /** baseInstrumentPath is the tools folder whose bin/ holds dex2jar-2.0, APKParser.jar and MyApplication. */
  AndroidInstrumentationProperties(String baseInstrumentPath) {
    this.baseInstrumentPath = baseInstrumentPath;
  }

  String getBaseInstrumentPath() {
    return baseInstrumentPath;
  }

  AndroidUtils getAndroidUtils() {
    return androidUtils;
  }

  CmdUtils getCmdUtils() {
    return cmdUtils;
  }
}
