/*
 * Static helpers for hashing, reading and writing text, deleting and moving files, and unpacking
 * bundles into the asset cache. unzip writes a whole archive into one cache folder, while
 * extractManifest rebuilds a folder from per-file hash packs, so those packs must already be in
 * the hash pack folder. Both resolve their folders through AppState.
 */
package com.melvimex.ggwin.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class FileUtils {

    /** SHA-1 of the stream's bytes, in lowercase hex. The stream is closed. */
    public static String computeChecksum(InputStream in) throws IOException {
        try (InputStream input = in) {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            byte[] buffer = new byte[8192];
            int length;
            while ((length = input.read(buffer)) != -1) {
                digest.update(buffer, 0, length);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                // %02x keeps leading zeros, so byte 0x0a becomes "0a" and a SHA-1 always yields 40
                // hex digits.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-1, so this case is unexpected and is rethrown
            // unchecked.
            throw new IllegalStateException(e);
        }
    }

    public static boolean verifySha1(File file, String hash) throws IOException {
        // The comparison ignores case, so an uppercase expected hash still matches the lowercase
        // digest.
        return computeChecksum(new FileInputStream(file)).equalsIgnoreCase(hash);
    }

    /** The stream's text as UTF-8. The stream is closed. */
    public static String readString(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int length;
            while ((length = input.read(buffer)) != -1) {
                out.write(buffer, 0, length);
            }
            // Decoding once, after all bytes are collected, keeps a multi-byte character that is
            // split across two reads intact.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    public static void writeString(File file, String text) throws IOException {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    public static boolean deleteRecursively(File file) {
        // listFiles returns null for a plain file or an unreadable folder, which ends the
        // recursion; children go first because delete fails on a non-empty folder.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        // Only this top-level delete decides the result; a child that could not be deleted makes
        // this one fail too.
        return file.delete();
    }

    public static boolean moveFile(File from, File to) {
        try {
            // REPLACE_EXISTING overwrites the target, and any IOException becomes false rather
            // than an exception.
            Files.move(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Extracts every entry of the zip into the folder folderName of the asset cache. */
    public static void unzip(ZipInputStream zip, String folderName) throws IOException {
        File dest = new File(AppState.getInstance().getAssetCacheDir(), folderName);
        ZipEntry entry;
        while ((entry = zip.getNextEntry()) != null) {
            // Entry names resolve below dest, so "a/b.txt" lands at <cache>/folderName/a/b.txt.
            File file = new File(dest, entry.getName());
            if (entry.isDirectory()) {
                file.mkdirs();
            } else {
                // Parents are created here because an archive may list a file before its folder
                // entry, or without one.
                file.getParentFile().mkdirs();
                // ZipInputStream reads stop at the end of the current entry, so this copies just
                // one entry.
                Files.copy(zip, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        // Ensures the folder exists even for an archive with no entries.
        dest.mkdirs();
    }

    /**
     * Writes each file that the manifest's "files" names (path to SHA-1) to
     * &lt;asset cache&gt;/folderName/path, taken from the hash pack &lt;sha1&gt;.zip.
     */
    public static void extractManifest(JSONObject manifest, String folderName) throws IOException, JSONException {
        File dest = new File(AppState.getInstance().getAssetCacheDir(), folderName);
        JSONObject files = manifest.getJSONObject("files");
        Iterator<String> paths = files.keys();
        while (paths.hasNext()) {
            String path = paths.next();
            // Each value names a pack: {"a.txt": "f0"} reads hash_pack/f0.zip, and paths that
            // share a hash read the same pack.
            File pack = new File(AppState.getInstance().getHashPackDir(), files.getString(path) + ".zip");
            try (ZipInputStream zip = new ZipInputStream(new FileInputStream(pack))) {
                // Only the first entry of a pack is used, whatever its name.
                zip.getNextEntry();
                File file = new File(dest, path);
                file.getParentFile().mkdirs();
                Files.copy(zip, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** Logs each file below dir; path is dir's path below the walk's root, null at the root. */
    public static void processDirectory(File dir, String path) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            // At the root childPath is just the name; below it the names are chained, so a folder
            // a holding b.txt logs "a/b.txt".
            String childPath = path == null ? child.getName() : path + "/" + child.getName();
            if (child.isDirectory()) {
                processDirectory(child, childPath);
            } else {
                Logger.debug("FileUtils", childPath + " (" + child.length() + ")");
            }
        }
    }
}
