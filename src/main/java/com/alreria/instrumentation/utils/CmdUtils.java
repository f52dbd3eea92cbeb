package com.alreria.instrumentation.utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;

public class CmdUtils {
  /** Runs cmd through the system shell. */
  public InstrumentationShellCommandOutput executeShellCmd(String cmd, long timeoutMs)
      throws IOException, InterruptedException {
    ProcessBuilder builder = OsUtils.isWindows() ? new ProcessBuilder("cmd", "/c", cmd)
        : new ProcessBuilder("sh", "-c", cmd);
    return execute(builder, timeoutMs);
  }

  /**
   * Runs the process with its error output merged into its output. A process still running at the
   * timeout is ended, with its children, and gives -1.
   */
  public static InstrumentationShellCommandOutput execute(ProcessBuilder builder, long timeoutMs)
      throws IOException, InterruptedException {
    File outputFile = File.createTempFile("cmd", ".out");
    try {
      Process process = builder.redirectErrorStream(true).redirectOutput(outputFile).start();
      int rc = -1;
      if (process.waitFor(timeoutMs, TimeUnit.MILLISECONDS)) {
        rc = process.exitValue();
      } else {
        process.descendants().forEach(ProcessHandle::destroyForcibly);
        process.destroyForcibly();
      }
      return new InstrumentationShellCommandOutput(rc, FileUtils.readLines(outputFile, StandardCharsets.UTF_8));
    } finally {
      outputFile.delete();
    }
  }
}
