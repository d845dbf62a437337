// Stand-in for Minecraft's TranslatableTextContent (net.minecraft.class_2588), for running the mod outside the game.
package net.minecraft;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * A translation key and its arguments. It reads as the English text from every
 * {@code assets/<namespace>/lang/en_us.json} on the class path (directories and jars; the first file
 * that defines a key wins), or the key itself when no file has it. {@code %s} takes the next argument,
 * {@code %N$s} the N-th, {@code %%} is a percent sign; a text argument gives its getString().
 */
public class class_2588 implements class_7417 {
    private final String key;
    private final Object[] args;

    class_2588(String key, Object[] args) {
        this.key = key;
        this.args = args;
    }

    public String method_11022() {
        return key;
    }

    String translated() {
        // Only English strings are loaded, so the language chosen in the options (class_1076)
        // never changes the result, unlike Minecraft, where the selected language's file is used
        // over en_us.
        String pattern = Translations.MAP.getOrDefault(key, key);
        StringBuilder out = new StringBuilder();
        int next = 0;
        int i = 0;
        while (i < pattern.length()) {
            char c = pattern.charAt(i);
            if (c != '%' || i + 1 >= pattern.length()) {
                out.append(c);
                i++;
                continue;
            }
            char d = pattern.charAt(i + 1);
            if (d == '%') {
                out.append('%');
                i += 2;
            } else if (d == 's') {
                out.append(argument(next++));
                i += 2;
            } else {
                int j = i + 1;
                while (j < pattern.length() && Character.isDigit(pattern.charAt(j))) {
                    j++;
                }
                if (j > i + 1 && j + 1 < pattern.length() && pattern.charAt(j) == '$' && pattern.charAt(j + 1) == 's') {
                    out.append(argument(Integer.parseInt(pattern.substring(i + 1, j)) - 1));
                    i = j + 2;
                } else {
                    // An unsupported conversion such as %d is copied through character by
                    // character here; Minecraft treats it as a format error and shows the whole
                    // pattern unformatted.
                    out.append(c);
                    i++;
                }
            }
        }
        return out.toString();
    }

    private String argument(int index) {
        // An index past the arguments gives an empty string in this stub; Minecraft instead treats
        // it as a format error and shows the raw pattern.
        if (index < 0 || index >= args.length) {
            return "";
        }
        Object arg = args[index];
        if (arg instanceof class_2561 text) {
            return text.getString();
        }
        return String.valueOf(arg);
    }

    private static final class Translations {
        static final Map<String, String> MAP = load();

        private static Map<String, String> load() {
            Map<String, String> map = new HashMap<>();
            for (Path root : classPathRoots()) {
                try {
                    if (Files.isDirectory(root)) {
                        readDirectory(root.resolve("assets"), map);
                    } else if (Files.isRegularFile(root) && root.toString().endsWith(".jar")) {
                        readJar(root, map);
                    }
                } catch (IOException | RuntimeException e) {
                    System.err.println("[stand-in] cannot read translations from " + root + ": " + e);
                }
            }
            return Collections.unmodifiableMap(map);
        }

        private static Set<Path> classPathRoots() {
            Set<Path> roots = new LinkedHashSet<>();
            for (String entry : System.getProperty("java.class.path", "").split(File.pathSeparator)) {
                if (!entry.isEmpty()) {
                    roots.add(Paths.get(entry).toAbsolutePath().normalize());
                }
            }
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            if (loader == null) {
                loader = class_2588.class.getClassLoader();
            }
            try {
                Enumeration<URL> urls = loader.getResources("assets");
                while (urls.hasMoreElements()) {
                    URL url = urls.nextElement();
                    if ("file".equals(url.getProtocol())) {
                        roots.add(Paths.get(url.toURI()).getParent().toAbsolutePath().normalize());
                    } else if ("jar".equals(url.getProtocol())) {
                        String spec = url.getPath();
                        int bang = spec.indexOf("!/");
                        if (bang > 0) {
                            roots.add(Paths.get(new URI(spec.substring(0, bang))).toAbsolutePath().normalize());
                        }
                    }
                }
            } catch (IOException | java.net.URISyntaxException | RuntimeException e) {
                System.err.println("[stand-in] cannot list class path resources: " + e);
            }
            return roots;
        }

        private static void readDirectory(Path assets, Map<String, String> map) throws IOException {
            if (!Files.isDirectory(assets)) {
                return;
            }
            try (DirectoryStream<Path> namespaces = Files.newDirectoryStream(assets)) {
                for (Path namespace : namespaces) {
                    Path file = namespace.resolve("lang").resolve("en_us.json");
                    if (Files.isRegularFile(file)) {
                        try (InputStream in = Files.newInputStream(file)) {
                            read(in, map);
                        }
                    }
                }
            }
        }

        private static void readJar(Path jar, Map<String, String> map) throws IOException {
            try (ZipFile zip = new ZipFile(jar.toFile())) {
                Enumeration<? extends ZipEntry> entries = zip.entries();
                while (entries.hasMoreElements()) {
                    ZipEntry entry = entries.nextElement();
                    String[] parts = entry.getName().split("/");
                    if (parts.length == 4 && parts[0].equals("assets") && parts[2].equals("lang") && parts[3].equals("en_us.json")) {
                        try (InputStream in = zip.getInputStream(entry)) {
                            read(in, map);
                        }
                    }
                }
            }
        }

        private static void read(InputStream in, Map<String, String> map) throws IOException {
            try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                JsonElement root = JsonParser.parseReader(reader);
                if (!root.isJsonObject()) {
                    return;
                }
                JsonObject object = root.getAsJsonObject();
                for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
                    if (entry.getValue().isJsonPrimitive()) {
                        map.putIfAbsent(entry.getKey(), entry.getValue().getAsString());
                    }
                }
            }
        }
    }
}
