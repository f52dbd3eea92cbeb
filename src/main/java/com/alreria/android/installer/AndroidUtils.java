/*
 * Reduces a shell command to a pass-or-fail result and logs its output at debug level.
 */
package com.alreria.android.installer;

import com.alreria.instrumentation.utils.CmdUtils;
import com.alreria.instrumentation.utils.InstrumentationShellCommandOutput;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class AndroidUtils {
  private final Logger _logger = LoggerFactory.getLogger(AndroidUtils.class);

  /** Runs cmd through the system shell and logs its output. True when it exits with 0. */
  boolean execCommand(String cmd) {
    try {
      // Uses a fresh CmdUtils per call with Long.MAX_VALUE as the timeout, so the call waits until
      // the command ends.
      InstrumentationShellCommandOutput output = new CmdUtils().executeShellCmd(cmd, Long.MAX_VALUE);
      _logger.debug("[" + cmd + "] returned [" + output.getRc() + "] Output:" + output.getOutput());
      return output.getRc() == 0;
    } catch (IOException | InterruptedException e) {
      _logger.error("cannot run [" + cmd + "] [" + e.getMessage() + "]");
      return false;
    }
  }
}
