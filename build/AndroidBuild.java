// Build step that Maven has no plugin for: unpacks the AARs, makes R and the resource APK with
// Debian's aapt, and writes BuildConfig and the view-binding classes from the layouts.
// Run by exec-maven-plugin as: java build/AndroidBuild.java <basedir> <applicationId> <versionName>
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.zip.*;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.*;

public class AndroidBuild {
    /**
     * main sets these before any other method runs; aarList, binding and write all resolve their
     * paths against them.
     */
    static Path base, target, gen;

    /**
     * The order matters. AARs are unpacked before aapt sees their res folders, and aapt must
     * succeed before BuildConfig, the bindings and the test properties are written. args must hold
     * basedir, applicationId and versionName in that order.
     */
    public static void main(String[] args) throws Exception {
        base = Paths.get(args[0]).toAbsolutePath();
        target = base.resolve("target");
        gen = target.resolve("generated-sources/android");
        Path assets = target.resolve("assets");
        // The assets folder is created even when no AAR has assets, because it is always passed to
        // aapt as -A.
        Files.createDirectories(assets);
        List<String> runtime = aarList("aars-runtime.txt"), resDirs = new ArrayList<>(), packages = new ArrayList<>();
        // Test-only AARs go to test-classes. An AAR that is also in the runtime list is skipped
        // here because the loop below unpacks it into classes.
        for (String aar : aarList("aars-test.txt"))
            if (!runtime.contains(aar)) unpackClasses(aar, target.resolve("test-classes"));
        for (int i = 0; i < runtime.size(); i++) {
            String aar = runtime.get(i);
            unpackClasses(aar, target.resolve("classes"));
            // The index i gives each AAR its own folder under target/aars. Two libraries that ship
            // the same res path therefore do not overwrite each other.
            Path res = target.resolve("aars/" + i);
            try (ZipFile zip = new ZipFile(aar)) {
                for (ZipEntry e : Collections.list(zip.entries())) {
                    String name = e.getName();
                    if (e.isDirectory() || !(name.startsWith("res/") || name.startsWith("assets/"))) continue;
                    // substring(7) drops the "assets/" prefix, so every AAR's assets are merged
                    // into the single target/assets folder.
                    Path out = name.startsWith("res/") ? res.resolve(name) : assets.resolve(name.substring(7));
                    Files.createDirectories(out.getParent());
                    byte[] bytes = zip.getInputStream(e).readAllBytes();
                    // aapt1 takes ids only as <item type="id" .../>.
                    if (name.startsWith("res/values")) bytes = new String(bytes, "UTF-8").replaceAll("<id name=", "<item type=\"id\" name=").getBytes("UTF-8");
                    Files.write(out, bytes);
                }
                // Only AARs that actually shipped res entries add a -S folder.
                if (Files.isDirectory(res.resolve("res"))) resDirs.add(res.resolve("res").toString());
                ZipEntry rtxt = zip.getEntry("R.txt");
                // Only libraries with a non-empty R.txt contribute a package. Their names are then
                // passed as --extra-packages, so aapt also writes an R class under each library's
                // package.
                if (rtxt != null && rtxt.getSize() > 0) {
                    String manifest = new String(zip.getInputStream(zip.getEntry("AndroidManifest.xml")).readAllBytes(), "UTF-8");
                    // The regex keeps just the manifest's package attribute value, e.g.
                    // package="a.b.c" yields a.b.c.
                    packages.add(manifest.replaceAll("(?s).*package=\"([^\"]+)\".*", "$1"));
                }
            }
        }
        Files.createDirectories(gen);
        // -f overwrites earlier output, and -m writes R under package folders in gen. -I links
        // against the framework resources. -F writes resources.ap_, which the test properties
        // below point to. The app's own res is the first -S.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
            "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
            "-I", "/usr/share/android-framework-res/framework-res.apk", "-J", gen.toString(), "-A", assets.toString(),
            "-F", target.resolve("resources.ap_").toString(), "-S", base.resolve("src/main/res").toString()));
        for (String r : resDirs) { cmd.add("-S"); cmd.add(r); }
        // Packages are joined with colons, e.g. [a.b, c.d] gives "a.b:c.d".
        if (!packages.isEmpty()) { cmd.add("--extra-packages"); cmd.add(String.join(":", packages)); }
        // inheritIO shows aapt's messages in the build log. A non-zero exit stops the build before
        // any source is generated.
        if (new ProcessBuilder(cmd).inheritIO().start().waitFor() != 0) throw new IllegalStateException("aapt failed");

        // Both arguments go verbatim into string literals. SplashUiTask reads VERSION_NAME with
        // toFloat, so the version name must be a plain number such as 2.5.
        write("com/garvero/airport/BuildConfig.java", "package com.garvero.airport;\n\npublic final class BuildConfig {\n"
            + "    public static final String APPLICATION_ID = \"" + args[1] + "\";\n"
            + "    public static final String VERSION_NAME = \"" + args[2] + "\";\n}\n");
        // Only the unqualified src/main/res/layout folder is scanned; layouts inside AARs or
        // qualified folders get no binding class.
        try (DirectoryStream<Path> layouts = Files.newDirectoryStream(base.resolve("src/main/res/layout"), "*.xml")) {
            for (Path layout : layouts) binding(layout);
        }
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        // The properties file sits on the test classpath and names the manifest, the resources.ap_
        // built by aapt and the app package.
        Files.writeString(config, "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml")
            + "\nandroid_resource_apk=" + target.resolve("resources.ap_") + "\nandroid_custom_package=com.garvero.airport\n");
    }

    static List<String> aarList(String file) throws IOException {
        String text = Files.readString(target.resolve(file)).trim();
        return text.isEmpty() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(text.split(File.pathSeparator)));
    }

    /** Copies classes.jar and libs/*.jar of an AAR into a class folder. */
    static void unpackClasses(String aar, Path into) throws IOException {
        try (ZipFile zip = new ZipFile(aar)) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                if (!e.getName().equals("classes.jar") && !(e.getName().startsWith("libs/") && e.getName().endsWith(".jar"))) continue;
                // Each inner jar is read as a nested stream. Files.copy stops at the end of the
                // current entry, so the loop moves through the jar entry by entry.
                ZipInputStream jar = new ZipInputStream(zip.getInputStream(e));
                for (ZipEntry c; (c = jar.getNextEntry()) != null; ) {
                    // endsWith also drops module-info.class under versioned folders.
                    // REPLACE_EXISTING lets a later AAR, or a rerun, overwrite a class of the same
                    // name.
                    if (c.isDirectory() || c.getName().endsWith("module-info.class")) continue;
                    Path out = into.resolve(c.getName());
                    Files.createDirectories(out.getParent());
                    Files.copy(jar, out, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /** One class per layout: a field per id, typed by its tag, as Android's view binding does. */
    static void binding(Path layout) throws Exception {
        // For example, "activity_main.xml" becomes "activity_main", which is also the R.layout
        // name used in inflate below.
        String layoutName = layout.getFileName().toString().replace(".xml", "");
        // camel with upper=true turns activity_main into ActivityMain, giving ActivityMainBinding,
        // the class MainActivity inflates.
        String cls = camel(layoutName, true) + "Binding";
        // The factory is not namespace-aware by default, so getAttribute("android:id") below
        // matches the literal prefixed attribute name.
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(layout.toFile()).getDocumentElement();
        List<String[]> views = new ArrayList<>();
        // "*" returns every element in document order, including the root, so a root with an id
        // also gets a field.
        NodeList all = root.getOwnerDocument().getElementsByTagName("*");
        for (int i = 0; i < all.getLength(); i++) {
            Element e = (Element) all.item(i);
            String id = e.getAttribute("android:id");
            // getAttribute returns "" when the id is absent, and "@id/" references are skipped.
            // Only declarations become fields. Each entry is {type, field, id}: TextView with
            // @+id/sublink_title gives {android.widget.TextView, sublinkTitle, sublink_title}, as
            // used by AirportHomeSubLinksAdapter.
            if (id.startsWith("@+id/")) views.add(new String[]{viewClass(e.getTagName()), camel(id.substring(5), false), id.substring(5)});
        }
        String rootType = viewClass(root.getTagName());
        StringBuilder s = new StringBuilder("package com.garvero.airport.databinding;\n\nimport android.view.LayoutInflater;\nimport android.view.View;\nimport android.view.ViewGroup;\nimport com.garvero.airport.R;\n\n");
        s.append("public final class ").append(cls).append(" {\n    private final ").append(rootType).append(" rootView;\n");
        for (String[] v : views) s.append("    public final ").append(v[0]).append(' ').append(v[1]).append(";\n");
        // The fields are assigned through findViewById, whose generic return takes each field's
        // declared type.
        s.append("\n    private ").append(cls).append("(View rootView) {\n        this.rootView = (").append(rootType).append(") rootView;\n");
        for (String[] v : views) s.append("        this.").append(v[1]).append(" = rootView.findViewById(R.id.").append(v[2]).append(");\n");
        s.append("    }\n\n    public ").append(rootType).append(" getRoot() { return rootView; }\n\n");
        s.append("    public static ").append(cls).append(" inflate(LayoutInflater inflater) { return inflate(inflater, null, false); }\n\n");
        // The view is always inflated with attachToParent false, so parent only supplies layout
        // params. It is then added by hand when asked; the one-argument inflate passes a null
        // parent.
        s.append("    public static ").append(cls).append(" inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {\n")
         .append("        View root = inflater.inflate(R.layout.").append(layoutName).append(", parent, false);\n")
         .append("        if (attachToParent) parent.addView(root);\n        return bind(root);\n    }\n\n");
        s.append("    public static ").append(cls).append(" bind(View rootView) { return new ").append(cls).append("(rootView); }\n}\n");
        write("com/garvero/airport/databinding/" + cls + ".java", s.toString());
    }

    /**
     * A tag containing a dot is already a full class name. View and WebView map to their own
     * packages, and any other plain tag is taken from android.widget, e.g. LinearLayout gives
     * android.widget.LinearLayout.
     */
    static String viewClass(String tag) {
        if (tag.contains(".")) return tag;
        if (tag.equals("View")) return "android.view.View";
        return (tag.equals("WebView") ? "android.webkit." : "android.widget.") + tag;
    }

    /**
     * Splits on underscores, skips empty parts from doubled or leading underscores, and changes
     * only each part's first letter. For example, list_empty with upper=false gives listEmpty, and
     * row_sublink with upper=true gives RowSublink.
     */
    static String camel(String name, boolean upper) {
        StringBuilder s = new StringBuilder();
        for (String part : name.split("_")) {
            if (part.isEmpty()) continue;
            s.append(s.length() == 0 && !upper ? part.substring(0, 1).toLowerCase() : part.substring(0, 1).toUpperCase()).append(part.substring(1));
        }
        return s.toString();
    }

    static void write(String path, String text) throws IOException {
        // Paths are relative to gen, and an existing file is overwritten.
        Path out = gen.resolve(path);
        Files.createDirectories(out.getParent());
        Files.writeString(out, text);
    }
}
