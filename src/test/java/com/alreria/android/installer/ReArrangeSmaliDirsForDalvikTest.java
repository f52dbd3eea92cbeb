/*
 * Builds a small decoded app for each test and checks the steps of ReArrangeSmaliDirsForDalvik in
 * the order main runs them. Setup writes three smali classes and compiles them into a single
 * classes.dex with dex2jar's smali tool. It also writes a manifest naming Main as its activity and
 * fills an external folder with two PMLib classes. The stub Gradle build derives the main-dex list
 * from the classes the manifest names plus their inner classes. Here that yields Main and Main$1
 * but not Other.
 */
package com.alreria.android.installer;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.googlecode.d2j.smali.SmaliCmd;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs the steps on an app decoded into a temp folder, with stubs/ as the tools folder. */
public class ReArrangeSmaliDirsForDalvikTest {
  /**
   * Resolved against the working directory, so the tests need stubs/ beneath it.
   */
  private static final String TOOLS = new File("stubs").getAbsolutePath();
  private static final String PMLIB = "com/nexperience/android/pmlib/";

  @Rule
  public TemporaryFolder temp = new TemporaryFolder();
  private File apk;
  private File out;
  private File external;

  @Before
  public void decodeApp() throws Exception {
    apk = new File(temp.getRoot(), "app.apk");
    out = temp.newFolder("out");
    // Main$1 follows inner-class naming, so the stub list keeps it alongside Main once the $
    // suffix is stripped.
    for (String name : new String[]{"Main", "Main$1", "Other"}) {
      FileUtils.writeStringToFile(new File(out, "smali/com/a/" + name + ".smali"),
          ".class public Lcom/a/" + name + ";\n.super Ljava/lang/Object;\n", UTF_8);
    }
    // Gives AndroidInstrumentation exactly one dex to find; the smali folder stays in place beside
    // it.
    SmaliCmd.main("-o", new File(out, "classes.dex").getPath(), new File(out, "smali").getPath());
    FileUtils.writeStringToFile(new File(out, "AndroidManifest.xml"), "<manifest xmlns:android="
        + "\"http://schemas.android.com/apk/res/android\" package=\"com.a\"><application>"
        + "<activity android:name=\".Main\"/></application></manifest>", UTF_8);
    external = temp.newFolder("external");
    // Left empty, because the checks below test only where these files end up.
    FileUtils.writeStringToFile(new File(external, PMLIB + "PMLib.smali"), "", UTF_8);
    FileUtils.writeStringToFile(new File(external, PMLIB + "PMLib$1.smali"), "", UTF_8);
  }

  private ReArrangeSmaliDirsForDalvik reArrange() throws IOException {
    return new ReArrangeSmaliDirsForDalvik(new AndroidInstrumentation(apk.getPath(), out.getPath()),
        new AndroidInstrumentationProperties(TOOLS));
  }

  private boolean exists(String path) {
    return new File(out, path).exists();
  }

  @Test
  public void beforeInjectActivityReadsTheMainDexListAndAddsTwoFolders() throws IOException {
    ReArrangeSmaliDirsForDalvik reArrange = reArrange();
    assertTrue(reArrange.beforeInjectActivity());
    assertEquals(new HashSet<>(Arrays.asList("Main", "Main$1")), reArrange.mainClassDexList);
    assertEquals(3, reArrange.newNumberOfTargetDexFiles);
    assertEquals(new File(out, "smali_classes3").getPath(), reArrange.getSmaliPathToCopyExternalCode());
  }

  @Test
  public void afterInjectActivityMovesClassesNotInTheListOutOfPrimary() throws IOException {
    ReArrangeSmaliDirsForDalvik reArrange = reArrange();
    assertTrue(reArrange.beforeInjectActivity());
    assertTrue(reArrange.afterInjectActivity(Collections.emptyList()));
    assertTrue(exists("smali/com/a/Main.smali"));
    assertTrue(exists("smali/com/a/Main$1.smali"));
    // Other is not on the main-dex list, so it leaves the primary folder for smali_classes2.
    assertFalse(exists("smali/com/a/Other.smali"));
    assertTrue(exists("smali_classes2/com/a/Other.smali"));
  }

  @Test
  public void moveNecesaryCodeClassesBackToPrimaryMovesPMLib() throws IOException {
    ReArrangeSmaliDirsForDalvik reArrange = reArrange();
    assertTrue(reArrange.beforeInjectActivity());
    // Copies between the two steps as main does; afterInjectActivity is not needed for this move.
    FileUtils.copyDirectory(external, new File(reArrange.getSmaliPathToCopyExternalCode()));
    assertTrue(reArrange.moveNecesaryCodeClassesBackToPrimary());
    assertTrue(exists("smali/" + PMLIB + "PMLib.smali"));
    assertTrue(exists("smali/" + PMLIB + "PMLib$1.smali"));
  }

  @Test
  public void mainRunsEveryStep() throws IOException {
    // main calls System.exit(1) on a failed step, which would end the test JVM, so this test
    // depends on every step succeeding.
    AndroidInstrumentation.main(new String[]{TOOLS, apk.getPath(), out.getPath(), external.getPath()});
    assertTrue(exists("smali_classes2/com/a/Other.smali"));
    assertTrue(exists("smali/" + PMLIB + "PMLib$1.smali"));
  }

  @Test
  public void stepsFailOnMissingInput() throws IOException {
    ReArrangeSmaliDirsForDalvik reArrange = reArrange();
    assertTrue(reArrange.beforeInjectActivity());
    // Once PMLib$1 is deleted, only PMLib.smali gets copied, and the move is expected to fail.
    new File(external, PMLIB + "PMLib$1.smali").delete();
    FileUtils.copyDirectory(external, new File(reArrange.getSmaliPathToCopyExternalCode()));
    assertFalse(reArrange.moveNecesaryCodeClassesBackToPrimary());

    // No manifest in the output folder, and APKParser cannot read the APK.
    new File(out, "AndroidManifest.xml").delete();
    FileUtils.writeStringToFile(apk, "no APK", UTF_8);
    assertFalse(reArrange().beforeInjectActivity());

    // A fresh AndroidInstrumentation then finds no classes.dex, so its dex and smali lists are
    // empty.
    new File(out, "classes.dex").delete();
    assertFalse(reArrange().beforeInjectActivity());
  }
}
