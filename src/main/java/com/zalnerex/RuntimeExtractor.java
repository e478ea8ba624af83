package com.zalnerex;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.AccessDeniedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Extracts the bundled runtime (native bridge + managed DLLs) from the mod
 * jar resources to a cache directory.
 *
 * @see OsuBoot
 */
public final class RuntimeExtractor {

    public static final String RESOURCE_PREFIX = "osu_touch_grass/runtime/";
    public static final String BUNDLED_PREFIX = "osu_touch_grass/bundled/";

    /** Layout under the cache root the rest of the mod expects. */
    public static final class Layout {
        public final Path cacheDir;
        public final Path nativeDll;
        public final Path managedDir;
        public final Path runtimeConfig;
        public final Path assembly;

        Layout(Path cacheDir) {
            this.cacheDir = cacheDir;
            // All paths derive from cacheDir; extractTo relies on nativeDll having a parent
            // directory.
            this.nativeDll = cacheDir.resolve("native/osu_touch_grass_clr_bridge.dll");
            this.managedDir = cacheDir.resolve("managed");
            this.runtimeConfig = managedDir.resolve("ClrBridge.runtimeconfig.json");
            this.assembly = managedDir.resolve("ClrBridge.dll");
        }
    }

    private RuntimeExtractor() {}

    /**
     * Copies every {@code osu_touch_grass/runtime/...} resource from the
     * mod jar to {@code cacheDir}, preserving the subtree.
     *
     * @return the populated cache directory layout.
     */
    public static Layout extractTo(Path cacheDir) throws IOException {
        Layout layout = new Layout(cacheDir);
        Files.createDirectories(layout.managedDir);
        Files.createDirectories(layout.nativeDll.getParent());

        // Checks that the runtime tree is on the classpath at all before looking for the DLL.
        URL marker = RuntimeExtractor.class.getResource("/" + RESOURCE_PREFIX);
        if (marker == null) {
            throw new IOException("Resource " + RESOURCE_PREFIX + " not found on classpath");
        }
        URL jarMarker = RuntimeExtractor.class.getResource("/" + RESOURCE_PREFIX + "native/osu_touch_grass_clr_bridge.dll");
        if (jarMarker == null) {
            throw new IOException("Native resource missing: " + RESOURCE_PREFIX + "native/osu_touch_grass_clr_bridge.dll");
        }
        String url = jarMarker.toString();
        // The DLL's URL is used because it must point into the jar; a directory URL may not.
        String jarPath = jarPathFromResourceUrl(url);
        if (jarPath != null) {
            try (JarFile jar = new JarFile(jarPath)) {
                jar.stream()
                        .filter(e -> !e.isDirectory() && e.getName().startsWith(RESOURCE_PREFIX))
                        .forEach(e -> copyJarEntry(jar, e, cacheDir));
            }
            return layout;
        }

        // Reached when the URL is neither jar:file: nor union:, e.g. a plain file: URL from an
        // unpacked classpath.
        throw new IOException("Could not resolve jar path from resource URL: " + url);
    }

    /**
     * Parse a resource URL of the form
     * {@code jar:file:/path/to.jar!/osu_touch_grass/runtime/...}
     * (or {@code union:/path/to.jar!/...})
     * and return the jar path on disk, or null for any other form.
     */
    private static String jarPathFromResourceUrl(String url) {
        // Without "!/" the resource is not inside a jar, so null is returned.
        int bang = url.indexOf("!/");
        if (bang < 0) return null;
        String left = url.substring(0, bang);
        if (left.startsWith("jar:file:")) {
            left = left.substring("jar:file:".length());
        } else if (left.startsWith("union:")) {
            left = left.substring("union:".length());
        } else {
            return null;
        }
        // Decode the URL's escapes (spaces, hashes, brackets, percent signs, non-ASCII letters);
        // a '+' is a plain character in a path.
        left = URLDecoder.decode(left.replace("+", "%2B"), StandardCharsets.UTF_8);
        int hash = left.indexOf('#');
        // Anything after '#' is dropped so the result is the jar path alone.
        if (hash >= 0) left = left.substring(0, hash);
        // Strip the leading slash of Windows drive paths ("/D:/..." -> "D:/...").
        if (left.matches("^/[A-Za-z]:.*")) left = left.substring(1);
        return left;
    }

    /**
     * Copies the bundled maps from the mod jar to {@code mapsDir}, but only
     * when {@code mapsDir} does not exist yet.
     *
     * <p>No-op if the directory already exists, or if the bundled
     * {@code README.txt} marker is missing from the jar.
     */
    public static void extractBundledMapsIfFirstRun(Path mapsDir) throws IOException {
        // The directory existing is the only first-run marker, so an empty directory left behind
        // still blocks extraction later.
        if (Files.exists(mapsDir)) return; // already extracted on a prior boot
        // Created before the marker check, so a jar without bundled maps still marks first run as
        // done.
        Files.createDirectories(mapsDir);
        URL marker = RuntimeExtractor.class.getResource("/" + BUNDLED_PREFIX + "README.txt");
        if (marker == null) return; // no bundled maps
        String jarPath = jarPathFromResourceUrl(marker.toString());
        if (jarPath == null) return;
        try (JarFile jar = new JarFile(jarPath)) {
            jar.stream()
                    .filter(e -> !e.isDirectory() && e.getName().startsWith(BUNDLED_PREFIX))
                    .forEach(e -> copyBundledEntry(jar, e, mapsDir));
        }
    }

    private static void copyBundledEntry(JarFile jar, JarEntry entry, Path mapsDir) {
        // Example: "osu_touch_grass/bundled/a/b.osz" gives "a/b.osz" under mapsDir.
        String relative = entry.getName().substring(BUNDLED_PREFIX.length());
        Path dest = mapsDir.resolve(relative);
        try {
            if (dest.getParent() != null) Files.createDirectories(dest.getParent());
            try (InputStream in = jar.getInputStream(entry)) {
                Files.copy(in, dest, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            throw new RuntimeException("Failed to extract bundled " + entry.getName() + " to " + dest, e);
        }
    }

    private static void copyJarEntry(JarFile jar, JarEntry entry, Path cacheDir) {
        String relative = entry.getName().substring(RESOURCE_PREFIX.length());
        Path dest = cacheDir.resolve(relative);
        try {
            if (dest.getParent() != null) Files.createDirectories(dest.getParent());
            // Skip if the destination is at least as new as the jar entry and has the same size.
            if (Files.exists(dest) && entry.getLastModifiedTime() != null) {
                long destMs = Files.getLastModifiedTime(dest).toMillis();
                long jarMs = entry.getLastModifiedTime().toMillis();
                // Both checks are needed: a newer file of a different size is still overwritten.
                if (destMs >= jarMs && Files.size(dest) == entry.getSize()) {
                    return;
                }
            }
            try (InputStream in = jar.getInputStream(entry)) {
                Files.copy(in, dest, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (AccessDeniedException locked) {
            // The file may still be in use (e.g. a locked .dll). If the
            // existing file is the same size as the new one we can
            // reasonably assume it's still the same content.
            try {
                // A locked file is accepted only when its size equals the entry size; otherwise
                // extraction fails.
                if (Files.exists(dest) && Files.size(dest) == entry.getSize()) {
                    return;
                }
            } catch (IOException ignored) {}
            // The wrapped exception stops the forEach, so later entries are not copied.
            throw new RuntimeException("Failed to extract " + entry.getName() + " to " + dest, locked);
        } catch (IOException e) {
            throw new RuntimeException("Failed to extract " + entry.getName() + " to " + dest, e);
        }
    }
}
