/*
 * Splits an app's primary smali folder so it holds only the classes that a Gradle build lists for
 * the main dex, and moves every other class into a new smali folder. beforeInjectActivity converts
 * the first dex to a jar with dex2jar and copies a template Gradle project to a per-run folder. It
 * then feeds that project the app manifest and the jar, runs Gradle to produce maindexlist.txt,
 * and reserves two new smali folder indexes. afterInjectActivity then moves unlisted classes out,
 * and moveNecesaryCodeClassesBackToPrimary returns two fixed smali files from the copy-code folder
 * to the primary one. The fields carry paths and the class list between these steps, so the steps
 * must run in this order.
 */
package com.alreria.android.installer;

import com.alreria.instrumentation.utils.InstrumentationShellCommandOutput;
import com.alreria.instrumentation.utils.OsUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FileUtils;

class ReArrangeSmaliDirsForDalvik extends ReArrangeSmaliDirs {
  private final String toolsLocation;
  private final String gradleAppTemplateLocation;
  /**
   * Field initializers run after the superclass constructor returns, so the inherited
   * androidInstrumentation is read here. Each run works on its own copy of the template under that
   * unique base path.
   */
  private final String gradleAppTempTemplateLocation = this.androidInstrumentation.getUniqueBasePath() + File.separator
      + "MyApplication";
  /**
   * Gradle build output folder that receives the manifest, so the manifest processing step finds
   * it.
   */
  private final String gradleAppManifestLocation = gradleAppTempTemplateLocation + File.separator + "app"
      + File.separator + "build" + File.separator + "intermediates" + File.separator + "manifests" + File.separator
      + "full" + File.separator + "debug";
  /**
   * Folder that receives allclasses.jar before Gradle runs, and where Gradle writes
   * maindexlist.txt.
   */
  private final String gradleAppMultidexLocation = gradleAppTempTemplateLocation + File.separator + "app"
      + File.separator + "build" + File.separator + "intermediates" + File.separator + "multi-dex" + File.separator
      + "debug";
  private final String gradleAppDexLocation = gradleAppTempTemplateLocation + File.separator + "app" + File.separator
      + "build" + File.separator + "intermediates" + File.separator + "dex" + File.separator + "debug";
  private final String gradleSrcManifestLocation = gradleAppTempTemplateLocation + File.separator + "app"
      + File.separator + "src" + File.separator + "main";
  private final String gradleAppTemplateLocationLibs;
  private final String apkParserTool;
  private final String _dex2jarToolFolder;
  private final String d2jDex2jarScript;
  private String allClassesJarFullName;
  private final String gradleJavaHomePath;
  /**
   * Raw lines of maindexlist.txt, kept as a set, so duplicate lines collapse.
   */
  Set<String> mainClassFullNameDexList;
  /**
   * Simple class names without package or ".class", matched against smali file names.
   */
  Set<String> mainClassDexList = new HashSet<>();
  private String smaliPathForNotInListClasses;
  private int indexOfSmaliFolderForNotInListClasses;

  private int indexOfSmaliFolderForCopyCode;
  private String primarySmaliPath;
  private AndroidInstrumentationProperties props;

  ReArrangeSmaliDirsForDalvik(AndroidInstrumentation androidInstrumentation, AndroidInstrumentationProperties props) {
    super(androidInstrumentation);

    this.props = props;
    toolsLocation = props.getBaseInstrumentPath() + File.separator + "bin";
    _dex2jarToolFolder = props.getBaseInstrumentPath() + File.separator + "bin" + File.separator + "dex2jar-2.0";
    // The running JVM's home, passed to the Gradle processes as GRADLE_JAVA_HOME.
    gradleJavaHomePath = System.getProperty("java.home");
    gradleAppTemplateLocation = toolsLocation + File.separator + "MyApplication";
    gradleAppTemplateLocationLibs = toolsLocation + File.separator + "gradlePlugin" + File.separator + "libs";
    apkParserTool = toolsLocation + File.separator + "APKParser.jar";
    d2jDex2jarScript = _dex2jarToolFolder + File.separator + OsUtils.getScript("d2j-dex2jar");
  }

  @Override
  protected boolean beforeInjectActivity() {
    // Any failed step uses break TOP, which skips to the final return false. Later steps are not
    // run.
    TOP: {
      _logger.debug("entered reArrangeSmaliDirs()");

      if (!createJarFromPrimaryDex()) {
        _logger.error("CreateJarFromPrimaryDex falied.");
        break TOP;
      }

      if (!copyDummyAppToTemp()) {
        break TOP;
      }

      // Needs allclasses.jar from the first step and the project copied by the second step, so the
      // order of these three calls cannot change.
      if (!createMainDexClassListViaGradle()) {
        break TOP;
      }

      androidInstrumentation.logEndOfTaskInterval();

      if (!readListOfClassesForPrimaryDex()) {
        _logger.error("readListOfClassesForPrimaryDex falied.");
        break TOP;
      }
      androidInstrumentation.logEndOfTaskInterval();
      
      // Takes the first path in the collection's iteration order as the primary smali folder.
      primarySmaliPath = androidInstrumentation._originalSmaliFoldersFullPath.iterator().next();

      int numberOfOriginalSmaliFolders = androidInstrumentation._originalSmaliFoldersFullPath.size();
      // With N original smali folders, unlisted classes go to folder N+1 and copied external code
      // to folder N+2. For example, three folders give indexes 4 and 5.
      indexOfSmaliFolderForNotInListClasses = numberOfOriginalSmaliFolders + 1;
      
      smaliPathForNotInListClasses = androidInstrumentation.getExpectedSmaliPath(indexOfSmaliFolderForNotInListClasses);
      
      // One more target dex for each new smali folder, two in all.
      newNumberOfTargetDexFiles++;
      
      indexOfSmaliFolderForCopyCode = indexOfSmaliFolderForNotInListClasses + 1;
      smaliPathToCopyExternalCode = androidInstrumentation.getExpectedSmaliPath(indexOfSmaliFolderForCopyCode);
      
      newNumberOfTargetDexFiles++;


      return true;
    }
    return false;
  }

  private boolean copyDummyAppToTemp() {
    try {
      // Copies the template from the tools bin folder, leaving the template itself unchanged
      // between runs.
      FileUtils.copyDirectory(new File(gradleAppTemplateLocation), new File(gradleAppTempTemplateLocation));

      if (!OsUtils.isWindows()) {
        // Marks the Unix wrapper script executable so it can be launched. The return value of
        // setExecutable is not checked.
        File gradlewFile = new File(gradleAppTempTemplateLocation + File.separator + "gradlew.sh");
        gradlewFile.setExecutable(true);
      }

    } catch (IOException e) {
      _logger.error("cannot copy smali classes [" + e.getMessage() + "]");
      return false;
    }
    return true;
  }

  @Override
  protected boolean afterInjectActivity(Collection<String> filesOfActivitiesForInstrumentation) {
    _logger.debug("afterInjectActivity.");

    if (!moveClassesThatNotInTheListOutOfPrimarySmali()) {
      _logger.error("moveClassesThatNotInTheListOutOfPrimarySmali falied.");
      return false;
    }

    return true;
  }

  /**
   * Strips the folder part and the ".smali" suffix. For example, "Foo$1.smali" gives "Foo$1". With
   * no ".smali" in the name, lastIndexOf returns -1, substring throws, and the result is null.
   */
  String getSmaliClassName(String smaliFileName) {
    try {
      return smaliFileName.substring(smaliFileName.lastIndexOf('/') + 1,
          smaliFileName.lastIndexOf(".smali"));
    } catch (IndexOutOfBoundsException e) {

      return null;
    }
  }

  private boolean moveClassesThatNotInTheListOutOfPrimarySmali() {
    TOP: {
      /* move classes thats not in the list out of primary smali */
      int numberOfFilesThatMoved = 0;
      int numberOfFilesThatNotMoved = 0;
      // Walks the primary folder recursively, visiting only files ending in "smali".
      Iterator<File> it = FileUtils.iterateFiles(new File(primarySmaliPath), new String[]{"smali"}, true);
      while (it.hasNext()) {
        File fileFromPrimarySmali = it.next();
        String smaliClassName = getSmaliClassName(fileFromPrimarySmali.getName());

        if (smaliClassName == null)
          continue;

        // Matching uses simple names only. A class stays in the primary folder if any listed
        // class, in any package, shares its simple name.
        if (!mainClassDexList.contains(smaliClassName)) {
          try {
            _logger.debug("Not found in main dex list " + fileFromPrimarySmali.getName());

            String destFileName = fileFromPrimarySmali.getAbsolutePath();
            // Removes the smaliBaseDir prefix and then two leading path segments. For example, if
            // smaliBaseDir is "/out" and the file is "/out/smali/com/a/B.smali", the first cut
            // leaves "/smali/com/a/B.smali". The next two cuts leave "com/a/B.smali", which is
            // appended to the not-in-list folder. The package layout is kept.
            destFileName = destFileName.substring(androidInstrumentation.smaliBaseDir.length());
            destFileName = destFileName.substring(destFileName.indexOf(File.separatorChar) + 1);
            destFileName = destFileName.substring(destFileName.indexOf(File.separatorChar) + 1);
            destFileName = smaliPathForNotInListClasses + File.separator + destFileName;

            // Moving while iterating is allowed here, since iterateFiles has already listed the
            // tree. A single failed move aborts the whole step with false, and files moved before
            // it stay moved.
            FileUtils.moveFile(fileFromPrimarySmali, new File(destFileName));
            numberOfFilesThatMoved++;
            continue;
          } catch (IOException e) {
            _logger.error("Can't move file from primary smali folder. fileFromPrimarySmali:" + fileFromPrimarySmali
                + "smaliPathForNotInListClasses:" + smaliPathForNotInListClasses);
            break TOP;
          }
        }
        _logger.debug("Found in main dex list " + fileFromPrimarySmali.getName());
        numberOfFilesThatNotMoved++;
      }
      _logger.debug("numberOfFilesThatMoved: " + numberOfFilesThatMoved);
      _logger.debug("numberOfFilesThatNotMoved: " + numberOfFilesThatNotMoved);
      return true;
    }
    return false;
  }

  private boolean readListOfClassesForPrimaryDex() {
    String mainDexListFile = gradleAppMultidexLocation + File.separator + "maindexlist.txt";
    File file = new File(mainDexListFile);
    try {
      // Reads the list that Gradle wrote in createMainDexClassListViaGradle. A missing or
      // unreadable file makes this return false.
      List<String> lines = FileUtils.readLines(file);
      mainClassFullNameDexList = new HashSet<>(lines);
      _logger.debug("mainClassList size:" + mainClassFullNameDexList.size());
    } catch (IOException e) {
      return false;
    }

    for (String fileName : mainClassFullNameDexList) {
      // Lines not ending in ".class" are skipped. For example, "com/example/Foo.class" adds "Foo".
      if (fileName.endsWith(".class")) {
        fileName = fileName.substring(fileName.lastIndexOf('/') + 1, fileName.lastIndexOf(".class"));
        mainClassDexList.add(fileName);
      }
    }

    _logger.debug("mainclassList size:" + mainClassDexList.size());

    return true;
  }

  private boolean createJarFromPrimaryDex() {
    TOP: {

      // With no original dex files there is nothing to convert. Index 1 below is the first,
      // primary dex.
      if (androidInstrumentation._originalDexFileNames.size() == 0) {
        _logger.error("No dex files exists.");
        break TOP;
      }

      String expectedDexFullName = androidInstrumentation.getExpectedDexFullPath(1);
      String smaliPath = androidInstrumentation._originalSmaliFoldersFullPath.iterator().next();

      // Writes the jar into the first smali folder. createMainDexClassListViaGradle later moves it
      // into the Gradle multidex folder, and it relies on this field being set.
      allClassesJarFullName = smaliPath + File.separator + "allclasses.jar";

      // usage: d2j-dex2jar [options] <file0> <file1> ... <fileN>
      // -f,--force Force overwrite, force extraction the jar even an exception
      // occured.
      // -o,--output <out-jar-file-base-name> Output jar file name

      String cmd = d2jDex2jarScript + " -f -o " + allClassesJarFullName + " " + expectedDexFullName;

      // -f forces dex2jar to write the jar even when conversion throws, so a true result does not
      // guarantee a complete jar.
      if (!props.getAndroidUtils().execCommand(cmd)) {
        break TOP;
      }

      return true;
    }
    return false;

  }

  private boolean createMainDexClassListViaGradle() {
    _logger.debug("entered createTempDexFilesFromJarViaGradle()");

    {
      /* clean before use */
      try {
        // Empties the four folders so files from an earlier run cannot be mistaken for this run's
        // output.
        FileUtils.cleanDirectory(new File(gradleAppManifestLocation));
        FileUtils.cleanDirectory(new File(gradleAppMultidexLocation));
        FileUtils.cleanDirectory(new File(gradleAppDexLocation));
        FileUtils.cleanDirectory(new File(gradleSrcManifestLocation));
      } catch (IOException e) {
        _logger.error("cannot cleanDirectory [" + e.getMessage() + "]");
        return false;
      }
    }

    /* start generate manifest file */
    {

      String originalManifestFullName = androidInstrumentation._outputDir + File.separator + "AndroidManifest.xml";
      // An AndroidManifest.xml already in the output folder is reused, and the APK parser runs
      // only when it is missing.
      boolean fileExists = new File(originalManifestFullName).exists();

      if (!fileExists) {
        {
          // The parser prints the decoded manifest to standard output. That output becomes the
          // manifest file below, and its heap limit comes from androidInstrumentation.
          String cmd = "java -jar -Xmx" + androidInstrumentation._apkParserToolMaxMemory + " " + apkParserTool + " \"" + androidInstrumentation.origApkFullPath + "\"";

          InstrumentationShellCommandOutput shellCmdOutput;
          try {
            shellCmdOutput = props.getCmdUtils().executeShellCmd(cmd, 20 * 1000L);
          } catch (IOException | InterruptedException e1) {
            return false;
          }

          // A non-zero exit code means no usable manifest, so nothing is written and the step
          // fails.
          int rc = shellCmdOutput.getRc();
          if (rc != 0) {
            _logger.error("[" + cmd + "] returned [" + rc + "]");
            return false;
          }

          // output manifest to file
          // Written as UTF-8, with each output line followed by the platform line separator.
          try (Writer writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(originalManifestFullName) ,"utf-8"))) {
            for (String line : shellCmdOutput.getOutput()) {
              try {
                writer.write(line);
                writer.write(System.getProperty("line.separator"));
              } catch (IOException e) {
                _logger.error("Got exception:" + e.getMessage());
                return false;
              }
            }
          } catch (IOException e1) {
            _logger.error("Got exception:" + e1.getMessage());
            return false;
          }

        }
      }

      try {
        /* copy AndroidManifest.xml to gradle folders before running */
        FileUtils.copyFileToDirectory(new File(originalManifestFullName), new File(gradleSrcManifestLocation));
        FileUtils.copyFileToDirectory(new File(originalManifestFullName), new File(gradleAppManifestLocation));

        // The final true creates the multidex folder if it is missing. The jar is moved, not
        // copied, out of the smali folder.
        FileUtils.moveFileToDirectory(new File(allClassesJarFullName), new File(gradleAppMultidexLocation), true);

      } catch (IOException e) {
        _logger.error("cannot copy file to directory [" + e.getMessage() + "]");
        return false;
      }
    }
    /* end generate manifest file */

    /* run gradle command */
    try {

      // A failed manifest step is only logged. Whether this method succeeds depends only on the
      // main dex list task.
      if (!gradlewProcessManifest()) {
        _logger.warn("Manifest failed to process. Continue to work on the original.");
      }

      if (gradlewMainDexClassList()) {
        return true;
      }

    } catch (IOException | InterruptedException e) {
      _logger.error("error at gradlewCommand [" + e.getMessage() + "]");
    }
    return false;
  }

  private boolean gradlewProcessManifest() throws IOException, InterruptedException {

    String gradlewFullName = gradleAppTempTemplateLocation + File.separator + OsUtils.getScript("gradlew");
    // Each "-x" excludes the task after it, so only processDebugManifest runs against the prepared
    // files.
    List<String> commandParams = Arrays.asList("processDebugManifest", "-x", "preBuild", "-x", "preDebugBuild", "-x", "preReleaseBuild", "-x", "prepareComAndroidSupportMultidex101Library", "-x", "prepareDebugDependencies");
    ShellCommandByProcessBuilder shellCommandByProcessBuilder = new ShellCommandByProcessBuilder(gradlewFullName, gradleAppTempTemplateLocation, commandParams);
    shellCommandByProcessBuilder.putProcessEnvironment("GRADLE_JAVA_HOME", gradleJavaHomePath);
    // Points Gradle's user home at the bundled libs folder. _JAVA_OPTIONS caps the heap of the
    // JVMs it starts at 1024 MB.
    shellCommandByProcessBuilder.putProcessEnvironment("GRADLE_USER_HOME", gradleAppTemplateLocationLibs);
    shellCommandByProcessBuilder.putProcessEnvironment("_JAVA_OPTIONS", "-Xmx1024m");
    shellCommandByProcessBuilder.activate();

    _logger.debug("Gradle process exited with result =" + shellCommandByProcessBuilder.getResult());
    _logger.debug("Output:" + shellCommandByProcessBuilder.getOutputLines());
    if (shellCommandByProcessBuilder.getResult() == 0) {
      return true;
    }
    return false;
  }

  private boolean gradlewMainDexClassList() throws IOException, InterruptedException {

    String gradlewFullName = gradleAppTempTemplateLocation + File.separator + OsUtils.getScript("gradlew");
    // Excludes every task that would compile or merge sources or resources, so
    // createDebugMainDexClassList runs on the jar placed in the multidex folder. Its output is
    // maindexlist.txt, which readListOfClassesForPrimaryDex reads.
    List<String> commandParams = Arrays.asList("createDebugMainDexClassList", "-x", "preBuild", "-x", "preDebugBuild", "-x", "checkDebugManifest", "-x", "preReleaseBuild", "-x", "prepareComAndroidSupportMultidex101Library", "-x", "prepareDebugDependencies", "-x", "compileDebugAidl", "-x", "compileDebugRenderscript", "-x", "generateDebugBuildConfig", "-x", "generateDebugAssets", "-x", "mergeDebugAssets", "-x", "generateDebugResValues", "-x", "generateDebugResources", "-x", "mergeDebugResources", "-x", "processDebugManifest", "-x", "processDebugResources", "-x", "generateDebugSources", "-x", "processDebugJavaRes", "-x", "compileDebugJava", "-x", "compileDebugNdk", "-x", "compileDebugSources", "-x", "packageAllDebugClassesForMultiDex");
    ShellCommandByProcessBuilder shellCommandByProcessBuilder = new ShellCommandByProcessBuilder(gradlewFullName, gradleAppTempTemplateLocation, commandParams);
    shellCommandByProcessBuilder.putProcessEnvironment("GRADLE_JAVA_HOME", gradleJavaHomePath);
    shellCommandByProcessBuilder.putProcessEnvironment("GRADLE_USER_HOME", gradleAppTemplateLocationLibs);
    shellCommandByProcessBuilder.putProcessEnvironment("_JAVA_OPTIONS", "-Xmx1024m");
    shellCommandByProcessBuilder.activate();

    _logger.debug("Gradle process exited with result=" + shellCommandByProcessBuilder.getResult());
    _logger.info("Output:" + shellCommandByProcessBuilder.getOutputLines());
    if (shellCommandByProcessBuilder.getResult() == 0) {
      return true;
    }
    return false;
  }

  @Override
  public boolean moveNecesaryCodeClassesBackToPrimary() {
    // Relative path with a leading separator, appended to both folder roots in
    // moveFileBackToPrimary.
    String path = (File.separator + "com" + File.separator + "nexperience" + File.separator + "android"
      + File.separator + "pmlib" + File.separator + "PMLib.smali");
    if (!moveFileBackToPrimary(path) )
      return false;
    
    path = (File.separator + "com" + File.separator + "nexperience" + File.separator + "android"
        + File.separator + "pmlib" + File.separator + "PMLib$1.smali");
      if (!moveFileBackToPrimary(path) )
        return false;
    
    return true;

  }

  private boolean moveFileBackToPrimary(String path) {
    boolean rc = true;
    String srcFileName = smaliPathToCopyExternalCode + path;
    // The destination uses androidInstrumentation.primarySmaliFolderName, not the primarySmaliPath
    // field chosen in beforeInjectActivity.
    String destFileName = androidInstrumentation.primarySmaliFolderName + path;

    File srcFile = new File(srcFileName);
    File destFile = new File(destFileName);

    try {
      // Commons IO moveFile throws if the destination already exists or the source is missing.
      // Either case returns false.
      FileUtils.moveFile(srcFile, destFile);

    } catch (IOException e) {
      _logger.error("cannot copy smali classes [" + e.getMessage() + "]");
      rc = false;
    }

    return rc;

  }

@Override
public String getSmaliPathToCopyExternalCode() {
  // Holds the path set in beforeInjectActivity, so a value is available only after that method has
  // reached that step.
  return  smaliPathToCopyExternalCode ;
}
}
