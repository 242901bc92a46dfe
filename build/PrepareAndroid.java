// Build step run by Maven (exec-maven-plugin) before compiling, as `java build/PrepareAndroid.java <basedir>`:
// puts the AARs' classes on the class paths, compiles the resources with Debian's aapt into
// target/resources.ap_ (R for the library packages), and writes Robolectric's test config.
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * main's order matters: framework attribute names come first because patching needs them, then the
 * AARs are unpacked, then aapt runs, then the R check, and last the properties that point at
 * aapt's outputs.
 */
public class PrepareAndroid {
    private static final String FRAMEWORK_RES = "/usr/share/android-framework-res/framework-res.apk";
    /**
     * Matches one android: attribute together with its leading whitespace and quoted value, so
     * cutting a match out leaves no stray gap, e.g. ' android:fooBar="x"'.
     */
    private static final Pattern ANDROID_ATTR = Pattern.compile("\\s+android:(\\w+)=\"[^\"]*\"");
    /**
     * Matches a style item for an android: attribute whose value is plain text with no nested
     * tags.
     */
    private static final Pattern ANDROID_ITEM = Pattern.compile("<item name=\"android:(\\w+)\">[^<]*</item>");
    private static final Pattern ANDROID_STYLEABLE_ATTR = Pattern.compile("<attr name=\"android:(\\w+)\"[^>]*/>");

    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args[0]).toAbsolutePath(), target = base.resolve("target");
        Path resCopies = target.resolve("aar-res"), gen = target.resolve("generated-sources/r");
        Set<String> frameworkAttrs = frameworkAttrs();
        Set<String> mainAars = names(target.resolve("aar/main"));
        // The app's own res directory always comes first, and AAR res directories follow in list's
        // sorted order.
        List<String> resDirs = new ArrayList<>(List.of(base.resolve("src/main/res").toString()));
        // A TreeSet keeps the library package names sorted and without duplicates, so
        // --extra-packages is the same on every run.
        Set<String> packages = new TreeSet<>();
        for (Path aar : list(target.resolve("aar/test"))) {
            // Test-only AARs go to the test classes, the others to the main classes.
            Path classes = target.resolve(mainAars.contains(aar.getFileName().toString()) ? "classes" : "test-classes");
            // Each AAR gets its own copy under target/aar-res/<aar file name>/res, so same-named
            // files of different AARs do not overwrite each other.
            Path res = resCopies.resolve(aar.getFileName().toString()).resolve("res");
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                boolean hasR = false;
                for (ZipEntry entry : Collections.list(zip.entries())) {
                    String name = entry.getName();
                    if (name.equals("classes.jar") || (name.startsWith("libs/") && name.endsWith(".jar"))) {
                        unjar(zip.getInputStream(entry), classes);
                    } else if (name.startsWith("res/") && !entry.isDirectory()) {
                        // Drops the 4-character "res/" prefix, e.g. res/values/values.xml lands at
                        // .../res/values/values.xml in the copy.
                        Path out = res.resolve(name.substring(4));
                        Files.createDirectories(out.getParent());
                        byte[] bytes = zip.getInputStream(entry).readAllBytes();
                        if (name.endsWith(".xml")) bytes = patch(new String(bytes, "UTF-8"), frameworkAttrs).getBytes("UTF-8");
                        Files.write(out, bytes);
                    } else if (name.equals("R.txt")) {
                        // An empty R.txt marks an AAR without resources, so its copied res stays
                        // out of aapt's input.
                        hasR = zip.getInputStream(entry).readAllBytes().length > 0;
                    }
                }
                if (hasR && Files.isDirectory(res)) {
                    resDirs.add(res.toString());
                    // The package comes from the first package="..." attribute in the manifest
                    // text; without one, aapt writes no R class for that library.
                    String manifest = new String(zip.getInputStream(zip.getEntry("AndroidManifest.xml")).readAllBytes(), "UTF-8");
                    Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(manifest);
                    if (m.find()) packages.add(m.group(1));
                }
            }
        }
        // Robolectric takes the activities from the manifest inside the resource apk, so it also lists
        // the activity that the Compose test rule starts.
        String manifest = Files.readString(base.resolve("src/main/AndroidManifest.xml")).replace("</application>",
            "    <activity android:name=\"androidx.activity.ComponentActivity\" android:exported=\"true\" />\n    </application>");
        Path mergedManifest = target.resolve("AndroidManifest.xml");
        Files.writeString(mergedManifest, manifest);
        // Emptying the output first keeps an R.java from an earlier run from surviving beside the
        // new ones.
        deleteTree(gen);
        Files.createDirectories(gen);
        // -I makes framework-res the base for android: references, --extra-packages makes aapt
        // write an R class for each library package too, and -F names the apk Robolectric loads.
        List<String> aapt = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
            "--no-version-vectors", "-M", mergedManifest.toString(), "-I", FRAMEWORK_RES, "-J", gen.toString(),
            "--extra-packages", String.join(":", packages), "-F", target.resolve("resources.ap_").toString()));
        for (String dir : resDirs) aapt.addAll(List.of("-S", dir));
        run(aapt);
        checkAppR(base.resolve("src/main/java/de/velterio/app/R.java"), gen.resolve("de/velterio/app/R.java"));
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + mergedManifest + "\nandroid_resource_apk="
            + target.resolve("resources.ap_") + "\nandroid_custom_package=de.velterio.app\n");
    }

    /** Drops what Debian's aapt rejects: `<id>` tags and android attributes that framework-res (API 29) lacks. */
    private static String patch(String xml, Set<String> frameworkAttrs) {
        // Rewrites <id name="x"/> as <item type="id" name="x"/>, which declares the same id.
        xml = xml.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
        // The three patterns run one after another; a match survives only when framework-res
        // defines its attribute name.
        for (Pattern p : List.of(ANDROID_ATTR, ANDROID_ITEM, ANDROID_STYLEABLE_ATTR)) {
            Matcher m = p.matcher(xml);
            StringBuilder out = new StringBuilder();
            while (m.find()) m.appendReplacement(out, frameworkAttrs.contains(m.group(1)) ? Matcher.quoteReplacement(m.group()) : "");
            xml = m.appendTail(out).toString();
        }
        return xml;
    }

    private static Set<String> frameworkAttrs() throws Exception {
        Process p = new ProcessBuilder("aapt", "dump", "resources", FRAMEWORK_RES).redirectErrorStream(true).start();
        Set<String> attrs = new HashSet<>();
        // All output is read before waitFor, so aapt cannot stall on a full pipe; repeated names
        // collapse in the set.
        Matcher m = Pattern.compile("android:attr/(\\w+)").matcher(new String(p.getInputStream().readAllBytes(), "UTF-8"));
        while (m.find()) attrs.add(m.group(1));
        if (p.waitFor() != 0 || attrs.isEmpty()) throw new IllegalStateException("aapt dump of framework-res failed");
        return attrs;
    }

    /** The app's R.java is written by hand; aapt's copy must agree with it and is then dropped. */
    private static void checkAppR(Path handWritten, Path generated) throws IOException {
        // Keys look like string.app_name, and values are aapt's lowercase hex literals such as
        // 0x7f0a0001.
        Map<String, String> ids = new HashMap<>();
        String klass = null;
        for (String line : Files.readAllLines(generated)) {
            Matcher c = Pattern.compile("class (\\w+)").matcher(line), f = Pattern.compile("int (\\w+)=(0x[0-9a-f]+);").matcher(line);
            if (c.find()) klass = c.group(1);
            else if (f.find()) ids.put(klass + "." + f.group(1), f.group(2));
        }
        for (String line : Files.readAllLines(handWritten)) {
            // The hand-written file uses spaces around '=' and decimal values; only its fields are
            // checked, so extra ids that aapt generates pass.
            Matcher c = Pattern.compile("class (\\w+)").matcher(line), f = Pattern.compile("int (\\w+) = (\\d+);").matcher(line);
            if (c.find()) klass = c.group(1);
            else if (f.find() && !("0x" + Integer.toHexString(Integer.parseInt(f.group(2)))).equals(ids.get(klass + "." + f.group(1)))) {
                throw new IllegalStateException("R." + klass + "." + f.group(1) + " is " + ids.get(klass + "." + f.group(1)) + " in the resources");
            }
        }
        Files.delete(generated);
    }

    private static void unjar(InputStream in, Path dir) throws IOException {
        ZipInputStream jar = new ZipInputStream(in);
        for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
            // Directory entries are skipped because createDirectories makes parents on demand, and
            // every jar carries a manifest at that same path.
            if (e.isDirectory() || e.getName().equals("META-INF/MANIFEST.MF")) continue;
            Path out = dir.resolve(e.getName());
            Files.createDirectories(out.getParent());
            // The copy reads only up to the end of the current entry; REPLACE_EXISTING lets a
            // later jar overwrite a class that an earlier one wrote.
            Files.copy(jar, out, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static void run(List<String> command) throws Exception {
        Process p = new ProcessBuilder(command).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("failed: " + String.join(" ", command));
    }

    private static List<Path> list(Path dir) throws IOException {
        try (Stream<Path> s = Files.list(dir)) {
            // Sorting fixes the AAR order, and so the -S order; a missing directory makes
            // Files.list throw NoSuchFileException.
            return s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
        }
    }

    private static Set<String> names(Path dir) throws IOException {
        return list(dir).stream().map(p -> p.getFileName().toString()).collect(Collectors.toSet());
    }

    private static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            // Reverse order puts each path after its contents, so every directory is already empty
            // when it is deleted.
            for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
        }
    }
}
