// Stand-in for the Gradle build of the template app (Gradle and the Android Gradle plugin cannot be
// had here), run by gradlew.sh from the app folder. Of the two tasks the instrumentation asks for:
// processDebugManifest copies app/src/main/AndroidManifest.xml to the manifests folder;
// createDebugMainDexClassList writes maindexlist.txt with the entries of allclasses.jar that are
// classes the manifest names, or their inner classes. A missing jar or manifest ends with a non-zero exit.

import java.io.File;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Gradlew {
  static final String MANIFEST = "app/build/intermediates/manifests/full/debug/AndroidManifest.xml";
  static final String MULTIDEX = "app/build/intermediates/multi-dex/debug/";

  public static void main(String[] args) throws Exception {
    if (args[0].equals("processDebugManifest")) {
      Files.copy(Paths.get("app/src/main/AndroidManifest.xml"), Paths.get(MANIFEST), StandardCopyOption.REPLACE_EXISTING);
      return;
    }
    if (!args[0].equals("createDebugMainDexClassList")) {
      throw new IllegalArgumentException("unknown task " + args[0]);
    }
    Document manifest = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(MANIFEST));
    String manifestPackage = manifest.getDocumentElement().getAttribute("package");
    Set<String> mainClasses = new HashSet<>();
    for (String tag : new String[]{"application", "activity", "service", "receiver", "provider", "instrumentation"}) {
      NodeList elements = manifest.getElementsByTagName(tag);
      for (int i = 0; i < elements.getLength(); i++) {
        String name = ((Element) elements.item(i)).getAttribute("android:name");
        mainClasses.add((name.startsWith(".") ? manifestPackage + name : name).replace('.', '/'));
      }
    }
    try (ZipFile jar = new ZipFile(MULTIDEX + "allclasses.jar");
        PrintWriter list = new PrintWriter(MULTIDEX + "maindexlist.txt")) {
      for (ZipEntry entry : Collections.list(jar.entries())) {
        if (mainClasses.contains(entry.getName().replaceFirst("(\\$.*)?\\.class$", ""))) {
          list.println(entry.getName());
        }
      }
    }
  }
}
