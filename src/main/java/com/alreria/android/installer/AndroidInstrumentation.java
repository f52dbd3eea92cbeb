/*
 * Records the dex and smali folder layout of one decoded app and drives the smali rearrangement
 * from the command line. The constructor probes classes.dex, classes2.dex and onward until one is
 * missing, pairing each dex name with its smali folder, and then makes a temporary folder. main
 * wraps this in a ReArrangeSmaliDirsForDalvik and runs its steps in order: beforeInjectActivity,
 * then copying the external smali code, then afterInjectActivity and
 * moveNecesaryCodeClassesBackToPrimary. It exits with code 1 at the first step that returns false.
 */
package com.alreria.android.installer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The paths of one run: the original APK and the folder it was decoded into. */
class AndroidInstrumentation {
  private final Logger _logger = LoggerFactory.getLogger(AndroidInstrumentation.class);
  final String origApkFullPath;
  final String _outputDir;
  final String smaliBaseDir;
  final String primarySmaliFolderName;
  final String _apkParserToolMaxMemory = "512m";
  final List<String> _originalDexFileNames = new ArrayList<>();
  /** One smali folder per dex, the primary first. */
  final List<String> _originalSmaliFoldersFullPath = new ArrayList<>();
  private final String uniqueBasePath;
  /**
   * Starts at construction, so the first logged interval counts from when this object was made.
   */
  private long lastIntervalEnd = System.currentTimeMillis();

  AndroidInstrumentation(String origApkFullPath, String outputDir) throws IOException {
    this.origApkFullPath = origApkFullPath;
    _outputDir = new File(outputDir).getAbsolutePath();
    smaliBaseDir = _outputDir;
    primarySmaliFolderName = getExpectedSmaliPath(1);
    // Stops at the first missing index. With classes.dex and classes2.dex present, the lists
    // become [classes.dex, classes2.dex] and [out/smali, out/smali_classes2]; with no classes.dex,
    // both stay empty.
    for (int i = 1; new File(getExpectedDexFullPath(i)).exists(); i++) {
      _originalDexFileNames.add(new File(getExpectedDexFullPath(i)).getName());
      _originalSmaliFoldersFullPath.add(getExpectedSmaliPath(i));
    }
    uniqueBasePath = Files.createTempDirectory("instrumentation").toString();
  }

  String getExpectedDexFullPath(int i) {
    // Index 1 has no number: 1 gives classes.dex and 3 gives classes3.dex.
    return _outputDir + File.separator + "classes" + (i == 1 ? "" : i) + ".dex";
  }

  String getExpectedSmaliPath(int i) {
    return smaliBaseDir + File.separator + (i == 1 ? "smali" : "smali_classes" + i);
  }

  /** A temporary folder made once for this run. */
  String getUniqueBasePath() {
    return uniqueBasePath;
  }

  void logEndOfTaskInterval() {
    long now = System.currentTimeMillis();
    _logger.info("task interval took " + (now - lastIntervalEnd) + " ms");
    lastIntervalEnd = now;
  }

  /** Arguments: the tools folder, the original APK, the folder it was decoded into, a folder of external smali code. */
  public static void main(String[] args) throws IOException {
    AndroidInstrumentationProperties props = new AndroidInstrumentationProperties(args[0]);
    ReArrangeSmaliDirsForDalvik reArrange = new ReArrangeSmaliDirsForDalvik(new AndroidInstrumentation(args[1], args[2]),
        props);
    // A failing step breaks out of this block to the exit below; full success returns before
    // reaching it.
    TOP: {
      if (!printResult("beforeInjectActivity", reArrange.beforeInjectActivity())) {
        break TOP;
      }
      // Runs only after beforeInjectActivity succeeded; the tests read this folder after that step
      // and get smali_classes3 for a single-dex app.
      FileUtils.copyDirectory(new File(args[3]), new File(reArrange.getSmaliPathToCopyExternalCode()));
      if (!printResult("afterInjectActivity", reArrange.afterInjectActivity(Collections.emptyList()))) {
        break TOP;
      }
      if (!printResult("moveNecesaryCodeClassesBackToPrimary", reArrange.moveNecesaryCodeClassesBackToPrimary())) {
        break TOP;
      }
      System.out.println("newNumberOfTargetDexFiles: " + reArrange.newNumberOfTargetDexFiles);
      return;
    }
    System.exit(1);
  }

  private static boolean printResult(String step, boolean rc) {
    System.out.println(step + ": " + rc);
    return rc;
  }
}
