// Stand-in for Minecraft's TranslatableContents: a key looked up in assets/<ns>/lang/en_us.json on the classpath.
package net.minecraft.network.chat.contents;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Pattern;

import net.minecraft.network.chat.ComponentContents;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class TranslatableContents implements ComponentContents {
    private static final Logger LOG = LoggerFactory.getLogger(TranslatableContents.class);
    private static final Pattern LANG_ENTRY = Pattern.compile("assets/[^/]+/lang/en_us\\.json");
    private static volatile Map<String, String> lang;

    private final String key;

    public TranslatableContents(String key) { this.key = java.util.Objects.requireNonNull(key); }

    public String getKey() { return key; }

    /**
     * Only the en_us files found on the classpath are searched, and the key itself is the
     * fallback. Minecraft looks the key up in the language currently loaded from resource packs
     * and also fills in arguments, which this stub lacks.
     */
    @Override public String getText() { return language().getOrDefault(key, key); }

    private static Map<String, String> language() {
        Map<String, String> m = lang;
        if (m == null) {
            synchronized (TranslatableContents.class) {
                if (lang == null) lang = load();
                m = lang;
            }
        }
        return m;
    }

    /** Reads every assets/<ns>/lang/en_us.json visible on the classpath; the first file to define a key wins. */
    private static Map<String, String> load() {
        Map<String, String> out = new HashMap<>();
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        if (cl == null) cl = TranslatableContents.class.getClassLoader();
        try {
            Enumeration<URL> roots = cl.getResources("assets");
            while (roots.hasMoreElements()) {
                URL url = roots.nextElement();
                try {
                    if ("file".equals(url.getProtocol())) {
                        readDir(Path.of(url.toURI()), out);
                    } else if ("jar".equals(url.getProtocol())) {
                        URLConnection conn = url.openConnection();
                        conn.setUseCaches(false);
                        if (conn instanceof JarURLConnection jc) readJar(jc.getJarFile(), out);
                    }
                } catch (Exception e) {
                    LOG.warn("Could not read lang files under {}: {}", url, e.toString());
                }
            }
        } catch (IOException e) {
            LOG.warn("Could not list lang files: {}", e.toString());
        }
        return out;
    }

    private static void readDir(Path assets, Map<String, String> out) throws IOException {
        if (!Files.isDirectory(assets)) return;
        try (DirectoryStream<Path> namespaces = Files.newDirectoryStream(assets)) {
            for (Path ns : namespaces) {
                Path f = ns.resolve("lang").resolve("en_us.json");
                if (Files.isRegularFile(f)) {
                    try (InputStream in = Files.newInputStream(f)) { parse(in, out); }
                }
            }
        }
    }

    private static void readJar(JarFile jar, Map<String, String> out) throws IOException {
        try (jar) {
            Enumeration<JarEntry> entries = jar.entries();
            while (entries.hasMoreElements()) {
                JarEntry e = entries.nextElement();
                if (LANG_ENTRY.matcher(e.getName()).matches()) {
                    try (InputStream in = jar.getInputStream(e)) { parse(in, out); }
                }
            }
        }
    }

    private static void parse(InputStream in, Map<String, String> out) throws IOException {
        try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            JsonObject obj = JsonParser.parseReader(r).getAsJsonObject();
            for (Map.Entry<String, JsonElement> e : obj.entrySet()) {
                // putIfAbsent lets the first file read keep a key. In Minecraft a language file
                // loaded later overrides earlier ones.
                if (e.getValue().isJsonPrimitive()) out.putIfAbsent(e.getKey(), e.getValue().getAsString());
            }
        }
    }
}
