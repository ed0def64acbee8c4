package com.lanberen.siga.util;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * File helpers: write bytes to a file, copy a file, and read the app's assets.
 */
public class FileManager {

    /**
     * Writes the bytes to the file, replacing its content, and returns the same file.
     */
    public static File writeFileFromByteArray(byte[] bytes, File file) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return file;
    }

    public static void copyFile(File source, File destination) throws IOException {
        try (InputStream in = new FileInputStream(source);
             OutputStream out = new FileOutputStream(destination)) {
            copy(in, out);
        }
    }

    /**
     * Whole text of an asset file, read as UTF-8.
     */
    public static String getTextFromAssets(Context context, String fileName) {
        try (InputStream in = context.getAssets().open(fileName)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(in, out);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read asset " + fileName, e);
        }
    }

    /**
     * Names of the files at the top of the assets (such as userTerms_22.txt), in the order
     * AssetManager lists them; folders (such as fonts) and what is inside them are left out. Null
     * when the assets cannot be listed.
     */
    public static String[] getFilesFromAssets(Context context) {
        AssetManager assets = context.getAssets();
        try {
            List<String> files = new ArrayList<>();
            for (String name : assets.list("")) {
                if (!name.contains("/") && isFile(assets, name)) {
                    files.add(name);
                }
            }
            return files.toArray(new String[0]);
        } catch (IOException e) {
            return null;
        }
    }

    private static boolean isFile(AssetManager assets, String name) {
        try (InputStream in = assets.open(name)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }
}
