package com.alreria.instrumentation.utils;

import java.util.List;

/** The exit code and the output lines of a finished command. */
public class InstrumentationShellCommandOutput {
  private final int rc;
  private final List<String> output;

  public InstrumentationShellCommandOutput(int rc, List<String> output) {
    this.rc = rc;
    this.output = output;
  }

  public int getRc() {
    return rc;
  }

  public List<String> getOutput() {
    return output;
  }
}
