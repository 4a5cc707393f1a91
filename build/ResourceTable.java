/*
 * Reads R.java into a map of type to name to id, then runs aapt once only for its -P listing of
 * what res/ defines. That listing becomes a values file of public declarations carrying R.java's
 * ids. A second aapt run packages that file as an overlay with res/, and its own listing is
 * checked against the same map. Both phases add to one error list, and fail ends the run with exit
 * status 1 after either phase, so pass 2 never starts while pass 1 has errors.
 */
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Build step: packages src/main/res and the manifest with Debian's aapt so that every resource keeps the id the
 * first commit's R.java gives it. Pass 1 lists what res/ defines, a public.xml pins each to R.java's id, pass 2
 * writes the .ap_ that Robolectric reads, and the build fails on any resource whose id is not R.java's.
 * Usage: java build/ResourceTable.java BASEDIR FRAMEWORK_RES_APK OUTPUT_AP_
 */
public class ResourceTable {
    private static final Pattern FIELD = Pattern.compile("public static final int (\\w+) = (\\d+);");
    private static final Pattern CLASS = Pattern.compile("public static final class (\\w+) \\{");
    /**
     * Matches the lines aapt writes with -P, one resource each, with exact spacing and attribute
     * order; group 3 holds the hex id without its 0x prefix.
     */
    private static final Pattern PUBLIC = Pattern.compile(
            "<public type=\"([\\w-]+)\" name=\"([^\"]+)\" id=\"0x([0-9a-fA-F]+)\" />");

    public static void main(String[] args) throws Exception {
        File base = new File(args[0]);
        String framework = args[1];
        File apk = new File(args[2]);
        File work = new File(apk.getParentFile(), "work");
        File pinned = new File(apk.getParentFile(), "pinned");
        deleteTree(work);
        deleteTree(pinned);
        new File(work, "gen").mkdirs();
        new File(pinned, "values").mkdirs();

        Map<String, Map<String, Integer>> r = readR(new File(base, "src/main/java/com/renvozo/smartcamera/R.java"));
        File manifest = new File(base, "src/main/AndroidManifest.xml");
        File res = new File(base, "src/main/res");
        File assets = new File(base, "src/main/assets");

        File list = new File(work, "public.xml");
        // With no -F nothing is packaged; only the -P listing is used, and the ids aapt picks in
        // it are ignored, as is the R.java it writes into work/gen.
        aapt(base, "package", "-f", "--no-crunch", "-M", manifest.getPath(), "-S", res.getPath(),
                "-I", framework, "-J", new File(work, "gen").getPath(), "-P", list.getPath());

        List<String> errors = new ArrayList<>();
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        for (String[] entry : readPublic(list)) {
            // Ids are skipped here because every id in R.java is declared and pinned by the loop
            // below, whether or not res/ defines it.
            if (entry[0].equals("id")) {
                continue;
            }
            // A dotted name such as a style Theme.Main is found under Theme_Main, the form R.java
            // uses.
            Integer id = lookup(r, entry[0], entry[1]);
            if (id == null) {
                errors.add(entry[0] + "/" + entry[1] + " is defined in res/ but R.java lacks it");
            } else {
                // %08x keeps eight hex digits, so 2131165184 from R.java is written as 0x7f070000.
                xml.append(String.format("  <public type=\"%s\" name=\"%s\" id=\"0x%08x\" />\n", entry[0], entry[1], id));
            }
        }
        // With no id class in R.java this adds nothing; the TreeMap keeps names sorted, so the
        // file is the same each run.
        for (Map.Entry<String, Integer> id : r.getOrDefault("id", new TreeMap<>()).entrySet()) {
            xml.append(String.format("  <item type=\"id\" name=\"%s\" />\n", id.getKey()));
            xml.append(String.format("  <public type=\"id\" name=\"%s\" id=\"0x%08x\" />\n", id.getKey(), id.getValue()));
        }
        xml.append("</resources>\n");
        Files.writeString(new File(pinned, "values/public.xml").toPath(), xml.toString());
        fail(errors);

        File result = new File(work, "result.xml");
        // pinned holds only declarations, so --auto-add-overlay is needed to let res/ add every
        // resource pinned lacks.
        List<String> pass2 = new ArrayList<>(List.of("package", "-f", "--no-crunch", "-M", manifest.getPath(),
                "-S", pinned.getPath(), "-S", res.getPath(), "--auto-add-overlay", "-I", framework,
                "-F", apk.getPath(), "-P", result.getPath()));
        if (assets.isDirectory()) {
            pass2.add("-A");
            pass2.add(assets.getPath());
        }
        aapt(base, pass2.toArray(new String[0]));
        // Ids are checked here too, since the packaged listing covers every type, giving messages
        // such as anim/fade has id 0x7f010001, R.java gives 0x7f010000.
        for (String[] entry : readPublic(result)) {
            Integer id = lookup(r, entry[0], entry[1]);
            // Parsed as a long and narrowed, so ids of 0x80000000 and above, which
            // Integer.parseInt rejects in base 16, still give their int bits.
            int got = (int) Long.parseLong(entry[2], 16);
            if (id == null) {
                errors.add(entry[0] + "/" + entry[1] + " is in the package but R.java lacks it");
            } else if (id != got) {
                errors.add(String.format("%s/%s has id 0x%08x, R.java gives 0x%08x", entry[0], entry[1], got, id));
            }
        }
        fail(errors);
    }

    private static Integer lookup(Map<String, Map<String, Integer>> r, String type, String name) {
        Map<String, Integer> names = r.get(type);
        return names == null ? null : names.get(name.replace('.', '_'));
    }

    private static Map<String, Map<String, Integer>> readR(File file) throws IOException {
        Map<String, Map<String, Integer>> r = new TreeMap<>();
        Map<String, Integer> current = null;
        for (String line : Files.readAllLines(file.toPath())) {
            Matcher c = CLASS.matcher(line);
            if (c.find()) {
                // Fields of styleable are indexes into attribute arrays, not resource ids, so null
                // makes the field branch drop them until the next class line.
                current = c.group(1).equals("styleable") ? null : r.computeIfAbsent(c.group(1), k -> new TreeMap<>());
                continue;
            }
            Matcher f = FIELD.matcher(line);
            if (current != null && f.find()) {
                current.put(f.group(1), Integer.parseInt(f.group(2)));
            }
        }
        return r;
    }

    private static List<String[]> readPublic(File file) throws IOException {
        List<String[]> entries = new ArrayList<>();
        Matcher m = PUBLIC.matcher(Files.readString(file.toPath()));
        while (m.find()) {
            entries.add(new String[] {m.group(1), m.group(2), m.group(3)});
        }
        return entries;
    }

    /**
     * Runs aapt found on the PATH with base as working directory; its output shares this process's
     * streams, and a nonzero exit throws and ends the build.
     */
    private static void aapt(File base, String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of("aapt"));
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).directory(base).inheritIO().start();
        if (process.waitFor() != 0) {
            throw new IllegalStateException("aapt failed: " + String.join(" ", command));
        }
    }

    private static void fail(List<String> errors) {
        if (!errors.isEmpty()) {
            errors.forEach(System.err::println);
            System.exit(1);
        }
    }

    /**
     * listFiles is null for a plain file or a missing path, so both fall straight to delete, whose
     * result is ignored.
     */
    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }
}
