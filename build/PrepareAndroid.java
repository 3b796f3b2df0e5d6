/*
 * Prepares a Maven build for Android resources and Robolectric tests. main first unpacks the class
 * files of each AAR in target/aar/main into target/classes, and their res/ trees under
 * target/aar/res. It then unpacks each AAR in target/aar/test with no same-named main copy into
 * target/test-classes, without resources. Next it runs aapt once over the app's resources plus
 * every unpacked res/ tree, which produces the R sources and target/app.apk. Only if aapt exits
 * with 0 does it write the properties file that points the tests at that apk and at the manifest.
 */
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Build step run by exec-maven-plugin (args: target folder, framework-res.apk). It does for Maven
 * what the Android build does: unpacks the AARs that copy-dependencies left in target/aar/main
 * (into target/classes) and target/aar/test (the test-only ones, into target/test-classes), runs
 * aapt for R and the resource apk, and writes Robolectric's test_config.properties.
 */
public class PrepareAndroid {
    /**
     * Colon-separated list passed to aapt's --extra-packages, so the R class is also generated
     * under each of these package names.
     */
    static final String EXTRA_PACKAGES = "android.support.compat:android.support.coordinatorlayout:"
            + "android.support.mediacompat:android.support.v7.appcompat";

    public static void main(String[] args) throws Exception {
        File target = new File(args[0]);
        File classes = new File(target, "classes");
        File testClasses = new File(target, "test-classes");
        File resDirs = new File(target, "aar/res");
        List<String> mainAars = new ArrayList<>();
        // -f overwrites existing output, -m creates package folders under the -J directory, and
        // --auto-add-overlay lets the later -S folders add resources as well as override them. The
        // src/ paths are relative to the working directory.
        List<String> aapt = new ArrayList<>(Arrays.asList("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", "src/main/AndroidManifest.xml", "-I", args[1],
                "-J", new File(target, "generated-sources/r").getPath(),
                "-F", new File(target, "app.apk").getPath(), "-S", "src/main/res"));
        // list sorts by file name, so the -S folders always come in the same order.
        for (File aar : list(new File(target, "aar/main"))) {
            mainAars.add(aar.getName());
            File res = new File(resDirs, aar.getName());
            // Only AARs that held at least one res/ file get a -S folder; unpack keeps the entry
            // path, so the tree sits under res/res.
            if (unpack(aar, classes, res))
                aapt.addAll(Arrays.asList("-S", new File(res, "res").getPath()));
        }
        // Main and test AARs are matched by file name only; a match is skipped because its classes
        // are already in target/classes, which the test classpath also holds.
        for (File aar : list(new File(target, "aar/test")))
            if (!mainAars.contains(aar.getName()))
                unpack(aar, testClasses, null);
        aapt.addAll(Arrays.asList("-A", "src/main/assets", "--extra-packages", EXTRA_PACKAGES));
        new File(target, "generated-sources/r").mkdirs();
        // inheritIO sends aapt's output to the build console; a non-zero exit stops the build
        // before the config is written.
        Process p = new ProcessBuilder(aapt).inheritIO().start();
        if (p.waitFor() != 0)
            throw new IllegalStateException("aapt failed");

        File config = new File(testClasses, "com/android/tools/test_config.properties");
        config.getParentFile().mkdirs();
        String text = "android_resource_apk=" + new File(target, "app.apk").getAbsolutePath() + "\n"
                + "android_custom_package=jp.tordenor.mapsgrandprix\n"
                + "android_merged_manifest=" + new File("src/main/AndroidManifest.xml").getAbsolutePath() + "\n";
        Files.write(config.toPath(), text.getBytes("UTF-8"));
    }

    private static File[] list(File dir) {
        // A missing folder makes listFiles return null, which becomes an empty array, so an absent
        // aar/main or aar/test adds nothing.
        File[] files = dir.listFiles((d, name) -> name.endsWith(".aar"));
        if (files == null)
            return new File[0];
        Arrays.sort(files);
        return files;
    }

    /** Unpacks an AAR's jars into classes and, when resDir is given, its res/ there. Returns whether it had res/. */
    private static boolean unpack(File aar, File classes, File resDir) throws IOException {
        boolean hasRes = false;
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(aar.toPath()))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                String name = e.getName();
                // A jar entry is read in place: a second ZipInputStream over the AAR stream sees
                // only the current entry's bytes. It is not closed, because closing it would also
                // close the AAR stream.
                if (name.equals("classes.jar") || (name.startsWith("libs/") && name.endsWith(".jar"))) {
                    unzipClasses(new ZipInputStream(zip), classes);
                } else if (resDir != null && name.startsWith("res/") && !e.isDirectory()) {
                    copy(zip, new File(resDir, name));
                    hasRes = true;
                }
            }
        }
        return hasRes;
    }

    private static void unzipClasses(ZipInputStream jar, File classes) throws IOException {
        for (ZipEntry e; (e = jar.getNextEntry()) != null; )
            if (e.getName().endsWith(".class"))
                copy(jar, new File(classes, e.getName()));
    }

    private static void copy(InputStream in, File to) throws IOException {
        to.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[8192];
            // read returns -1 at the end of the current zip entry, so only that entry is copied;
            // an existing file is overwritten.
            for (int n; (n = in.read(buffer)) > 0; )
                out.write(buffer, 0, n);
        }
    }
}
