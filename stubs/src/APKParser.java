// Stand-in for APKParser.jar, built into stubs/bin/APKParser.jar by the build: prints the
// AndroidManifest.xml of the APK named by the first argument as text. The parsing is done by
// net.dongliu:apk-parser; an APK it cannot read ends with a message and a non-zero exit.

import java.io.IOException;

import net.dongliu.apk.parser.ApkFile;

public class APKParser {
  public static void main(String[] args) throws IOException {
    try (ApkFile apkFile = new ApkFile(args[0])) {
      System.out.println(apkFile.getManifestXml());
    }
  }
}
