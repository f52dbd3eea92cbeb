/*
 * Runs a program directly, without a shell, and keeps its exit code and merged output lines.
 * Environment entries must be added before activate. getResult and getOutputLines work only after
 * activate, since output stays null until then.
 */
package com.alreria.android.installer;

import com.alreria.instrumentation.utils.CmdUtils;
import com.alreria.instrumentation.utils.InstrumentationShellCommandOutput;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Runs cmd with params in workDir, with variables added to its environment. */
class ShellCommandByProcessBuilder {
  private final ProcessBuilder processBuilder;
  private InstrumentationShellCommandOutput output;

  ShellCommandByProcessBuilder(String cmd, String workDir, List<String> params) {
    List<String> command = new ArrayList<>();
    command.add(cmd);
    // Each param becomes its own argument, so spaces inside one are passed through unsplit.
    command.addAll(params);
    processBuilder = new ProcessBuilder(command).directory(new File(workDir));
  }

  void putProcessEnvironment(String name, String value) {
    processBuilder.environment().put(name, value);
  }

  /** Runs the command and waits for it. */
  void activate() throws IOException, InterruptedException {
    output = CmdUtils.execute(processBuilder, Long.MAX_VALUE);
  }

  int getResult() {
    return output.getRc();
  }

  List<String> getOutputLines() {
    return output.getOutput();
  }
}
