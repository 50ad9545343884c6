/*
 * Build-time helper (run by exec-maven-plugin before compiling): puts every AAR's classes on the
 * class path, compiles an R class for each AAR's package, packs the app's resources with
 * Debian's aapt and tells Robolectric where the manifest and resource table are.
 * Arguments: the file with the AARs' class path, then the project's base directory.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;
import javax.tools.ToolProvider;

/**
 * Turns the class path's AARs into what a plain Java build and Robolectric need. main unpacks each
 * AAR's jars into target/classes, gathers its package, R.txt and strings, then runs aapt over the
 * app's res plus a merged strings file. The string ids aapt assigns are seeded into IDS before
 * collect runs, so the generated R classes reuse them, while every other resource gets an id from
 * id. writeRClasses then writes and compiles one R per package, and main ends by writing the
 * properties file that names the manifest and the resource table.
 */
public class AarHelper {
    /**
     * Maps each type name to the middle byte of its ids, numbered from 1 in order of first use.
     */
    static final Map<String, Integer> TYPES = new LinkedHashMap<>();
    /**
     * Keyed "type/name" without a package, so a name declared in two libraries gets one id in both
     * R classes.
     */
    static final Map<String, Integer> IDS = new HashMap<>();
    /**
     * Per-type counter: merge starts a type at 1 and adds one for each new name, which gives the
     * low 16 bits of the id.
     */
    static final Map<String, Integer> NEXT = new HashMap<>();
    /** The libraries' own strings, packed beside the app's so that their getString calls resolve. */
    static final Map<String, String> STRINGS = new TreeMap<>();
    /**
     * Matches both self-closing and full string elements; DOTALL lets a value span lines, and the
     * lazy .*? stops at the first closing tag.
     */
    static final Pattern STRING = Pattern.compile("<string name=\"([^\"]+)\"[^>]*?(/>|>.*?</string>)", Pattern.DOTALL);
    /**
     * Maps each package to its types and their field declarations; the TreeMaps keep packages and
     * nested classes in sorted order.
     */
    static final Map<String, Map<String, List<String>>> R_BY_PACKAGE = new TreeMap<>();

    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args[1]);
        Path classes = base.resolve("target/classes");
        Files.createDirectories(classes);
        Map<String, StringBuilder> services = new TreeMap<>();
        Map<String, String> rTxts = new LinkedHashMap<>();
        String cp = new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8).trim();
        // An empty class path file yields no AARs rather than one empty path.
        for (String aar : cp.isEmpty() ? new String[0] : cp.split(File.pathSeparator)) {
            String pkg = null, rTxt = null;
            try (ZipFile zip = new ZipFile(aar)) {
                for (ZipEntry e : Collections.list(zip.entries())) {
                    String n = e.getName();
                    // unjar diverts service files into services and copies everything else, so a
                    // class in a later jar replaces one of the same name.
                    if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                        unjar(zip.getInputStream(e), classes, services);
                    } else if (n.equals("AndroidManifest.xml")) {
                        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(read(zip, e));
                        if (m.find()) pkg = m.group(1);
                    } else if (n.equals("R.txt")) {
                        rTxt = read(zip, e);
                    } else if (n.equals("res/values/values.xml")) {
                        Matcher m = STRING.matcher(read(zip, e));
                        // putIfAbsent keeps the first AAR's version when several libraries declare
                        // the same string name.
                        while (m.find()) {
                            // Tools attributes and xliff tags carry prefixes declared elsewhere in the file.
                            STRINGS.putIfAbsent(m.group(1), m.group().replaceAll("\\s\\w+:\\w+=\"[^\"]*\"", "")
                                    .replaceAll("</?\\w+:g[^>]*>", ""));
                        }
                    }
                }
            }
            // The AAR path in the key keeps two AARs with the same package apart; collect takes
            // the package back as the text before the space.
            if (pkg != null && rTxt != null && !rTxt.isBlank()) rTxts.put(pkg + " " + aar, rTxt);
        }
        // These are written only after every AAR has been read, so each service file holds the
        // lines of all jars, not just the last one's.
        for (Map.Entry<String, StringBuilder> s : services.entrySet()) {
            Path p = classes.resolve(s.getKey());
            Files.createDirectories(p.getParent());
            Files.write(p, s.getValue().toString().getBytes(StandardCharsets.UTF_8));
        }
        Path libRes = base.resolve("target/lib-res/values");
        Files.createDirectories(libRes);
        // The file sits in lib-res/values so that lib-res works as a second -S folder;
        // --auto-add-overlay lets aapt add strings the app's own res lacks.
        Files.write(libRes.resolve("strings.xml"), ("<resources>\n" + String.join("\n", STRINGS.values())
                + "\n</resources>\n").getBytes(StandardCharsets.UTF_8));
        Path apk = base.resolve("target/resources.ap_");
        Path manifest = base.resolve("src/main/AndroidManifest.xml");
        // aapt writes its symbols only beside an R.java; neither is compiled, R.java stays hand-kept.
        Path symbols = Files.createDirectories(base.resolve("target/aapt"));
        Process aapt = new ProcessBuilder("aapt", "package", "-f", "--auto-add-overlay", "-M", manifest.toString(),
                "-S", base.resolve("src/main/res").toString(), "-S", libRes.getParent().toString(),
                "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.toString(),
                "-J", symbols.toString(), "--output-text-symbols", symbols.toString())
                .inheritIO().start();
        // A nonzero exit stops the build before any R class is made; inheritIO shows aapt's
        // messages in the build output.
        if (aapt.waitFor() != 0) throw new IllegalStateException("aapt failed");
        // The libraries' string ids are the ones aapt gave them in the app's table.
        for (String line : Files.readAllLines(symbols.resolve("R.txt"))) {
            // A symbol line has four fields (kind, type, name, id), so string lines give each name
            // its id in the app's table.
            String[] f = line.split(" ");
            if (f.length == 4 && f[1].equals("string")) IDS.put("string/" + f[2], Integer.decode(f[3]));
        }
        // This must follow the loop above: for a seeded string, id returns aapt's id instead of
        // making a new one.
        rTxts.forEach((key, rTxt) -> collect(key.split(" ")[0], rTxt));
        writeRClasses(base.resolve("target/generated-sources/aar-r"), classes);
        // Robolectric reads this file from the test class path to find the manifest and the packed
        // resources.
        Path config = base.resolve("target/test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.write(config, ("android_merged_manifest=" + manifest.toAbsolutePath() + "\n"
                + "android_resource_apk=" + apk.toAbsolutePath() + "\n").getBytes(StandardCharsets.UTF_8));
    }

    static String read(ZipFile zip, ZipEntry e) throws IOException {
        try (InputStream in = zip.getInputStream(e)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static void unjar(InputStream raw, Path out, Map<String, StringBuilder> services) throws IOException {
        ZipInputStream in = new ZipInputStream(raw);
        // Each getNextEntry positions the stream at one entry, so readAllBytes and Files.copy read
        // only that entry.
        for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
            // Every jar has its own MANIFEST.MF, and copying them would only overwrite one
            // another.
            if (e.isDirectory() || e.getName().equals("META-INF/MANIFEST.MF")) continue;
            if (e.getName().startsWith("META-INF/services/")) {
                services.computeIfAbsent(e.getName(), k -> new StringBuilder())
                        .append(new String(in.readAllBytes(), StandardCharsets.UTF_8)).append('\n');
                continue;
            }
            Path p = out.resolve(e.getName());
            Files.createDirectories(p.getParent());
            Files.copy(in, p, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** Gives each (type, name) one id shaped 0x7e TT EEEE; android attrs keep their own. */
    static int id(String type, String name) {
        // Example: if attr is the first type used, t is 1 and its first two names get 0x7e010001
        // and 0x7e010002.
        int t = TYPES.computeIfAbsent(type, k -> TYPES.size() + 1);
        return IDS.computeIfAbsent(type + "/" + name, k -> 0x7e000000 | (t << 16) | NEXT.merge(type, 1, Integer::sum));
    }

    static void collect(String pkg, String rTxt) {
        Map<String, List<String>> byType = R_BY_PACKAGE.computeIfAbsent(pkg, k -> new TreeMap<>());
        Map<String, String> attrNames = new HashMap<>();
        for (String line : rTxt.split("\n")) {
            String[] f = line.trim().split(" ", 4);
            // The first pass maps each attr id in this library's R.txt to its name, so the
            // styleable arrays below can be rewritten to the new attr ids.
            if (f.length == 4 && f[0].equals("int") && f[1].equals("attr")) attrNames.put(f[3].trim(), f[2]);
        }
        for (String line : rTxt.split("\n")) {
            String[] f = line.trim().split(" ", 4);
            if (f.length < 4) continue;
            String type = f[1], name = f[2], value = f[3].trim();
            String decl;
            if (f[0].equals("int[]")) {
                StringBuilder ids = new StringBuilder();
                for (String v : value.replaceAll("[{}\\s]", "").split(",")) {
                    if (v.isEmpty()) continue;
                    if (ids.length() > 0) ids.append(", ");
                    String attr = attrNames.get(v);
                    // A known library attr is replaced by id("attr", name) in hex; a framework
                    // attr (0x01…) or a value not found in this R.txt stays as written.
                    ids.append(v.startsWith("0x01") || attr == null ? v : "0x" + Integer.toHexString(id("attr", attr)));
                }
                decl = "public static int[] " + name + " = { " + ids + " };";
            } else if (type.equals("styleable")) {
                // Styleable index fields are positions in those arrays, not ids, so they keep
                // their value.
                decl = "public static int " + name + " = " + value + ";";
            } else {
                decl = "public static int " + name + " = 0x" + Integer.toHexString(id(type, name)) + ";";
            }
            List<String> decls = byType.computeIfAbsent(type, k -> new ArrayList<>());
            // Skips an identical declaration, such as one from a second AAR with the same package.
            if (!decls.contains(decl)) decls.add(decl);
        }
    }

    static void writeRClasses(Path src, Path classes) throws IOException {
        List<String> files = new ArrayList<>();
        for (Map.Entry<String, Map<String, List<String>>> p : R_BY_PACKAGE.entrySet()) {
            StringBuilder b = new StringBuilder("package " + p.getKey() + ";\npublic final class R {\n");
            for (Map.Entry<String, List<String>> t : p.getValue().entrySet()) {
                b.append("  public static final class ").append(t.getKey()).append(" {\n");
                Set<String> names = new HashSet<>();
                for (String d : t.getValue()) {
                    // Word 3 is the field name for both int and int[] declarations, so when one
                    // name carries two values only the first is written.
                    if (names.add(d.split(" ")[3])) b.append("    ").append(d).append('\n');
                }
                b.append("  }\n");
            }
            Path f = src.resolve(p.getKey().replace('.', '/')).resolve("R.java");
            Files.createDirectories(f.getParent());
            Files.write(f, b.append("}\n").toString().getBytes(StandardCharsets.UTF_8));
            files.add(f.toString());
        }
        if (files.isEmpty()) return;
        List<String> javac = new ArrayList<>(List.of("-nowarn", "-d", classes.toString()));
        javac.addAll(files);
        // Compiles straight into target/classes beside the unpacked library classes, where the
        // project's own compile then finds the R classes.
        if (ToolProvider.getSystemJavaCompiler().run(null, null, null, javac.toArray(new String[0])) != 0) {
            throw new IllegalStateException("R classes failed to compile");
        }
    }
}
