package com.evrelio.familyfictionmagazine.content;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Disk cache of downloaded images, one plain file per key in the given directory (the app's cache
 * directory). A key is an image URL, so the file name is the MD5 hex of the key.
 */
public class SimpleDiskCache {

    private final File dir;
    private final long maxSize;

    private SimpleDiskCache(File dir, long maxSize) {
        this.dir = dir;
        this.maxSize = maxSize;
    }

    /**
     * The files are plain images that any app version can read, so appVersion changes nothing.
     */
    public static SimpleDiskCache open(File dir, int appVersion, long maxSize) throws IOException {
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Could not create the cache directory " + dir);
        }
        return new SimpleDiskCache(dir, maxSize);
    }

    /**
     * Returns null when nothing is stored under the key, or when the stored file is no image.
     */
    public BitmapEntry getBitmap(String key) throws IOException {
        File file = fileFor(key);
        if (!file.exists()) {
            return null;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
        if (bitmap == null) {
            return null;
        }
        return new BitmapEntry(bitmap);
    }

    public void put(String key, InputStream is) throws IOException {
        File file = fileFor(key);
        // Image tasks run in parallel, so the bytes go to a temporary file first and a reader
        // never decodes a half-written image.
        File tmp = new File(dir, file.getName() + ".tmp");
        OutputStream out = new FileOutputStream(tmp);
        try {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = is.read(buffer)) > -1) {
                out.write(buffer, 0, len);
            }
        } finally {
            out.close();
        }
        if (!tmp.renameTo(file)) {
            tmp.delete();
            throw new IOException("Could not store " + file);
        }
        trimToSize();
    }

    /**
     * Deletes the oldest files until the directory holds at most maxSize bytes.
     */
    private synchronized void trimToSize() {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        long size = 0;
        for (File f : files) {
            size += f.length();
        }
        if (size <= maxSize) {
            return;
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        for (File f : files) {
            if (size <= maxSize) {
                break;
            }
            long length = f.length();
            if (f.delete()) {
                size -= length;
            }
        }
    }

    private File fileFor(String key) {
        return new File(dir, md5Hex(key));
    }

    private static String md5Hex(String key) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    public static class BitmapEntry {
        private final Bitmap bitmap;

        BitmapEntry(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }
    }
}
