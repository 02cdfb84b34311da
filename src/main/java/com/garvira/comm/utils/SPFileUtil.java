/*
 * File helpers for the SDK: serialized objects and raw files in the app's private storage,
 * whole-file reads and writes by path, asset text, path canonicalisation and a PKCS#12 password
 * check. Each one reports failure as null, false or "" rather than throwing. probeStorage caches
 * the removable card path in a static field that getExtSdCardPath returns.
 */
package com.garvira.comm.utils;

import android.content.Context;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.KeyStore;

public class SPFileUtil {
    /**
     * The result of the last probeStorage call: null until a probe finds a mounted removable
     * volume, and set back to null by a probe that finds none.
     */
    private static String extSdCard = null;

    // the external storage root, no trailing slash
    public static String getSdCardPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    // the removable SD (TF) card root, or null when there is none
    public static String getExtSdCardPath(Context context) {
        // With a null context no probe runs, and the cached path from an earlier probe, possibly
        // null, is returned.
        if (null != context) {
            probeStorage(context);
        }
        return extSdCard;
    }

    // the mounted removable volume, if any
    public static void probeStorage(Context context) {
        String found = null;
        // If several removable volumes are mounted, the last one listed wins, because found is
        // overwritten on each match.
        for (StorageVolume volume : ((StorageManager) context.getSystemService(Context.STORAGE_SERVICE)).getStorageVolumes()) {
            if (volume.isRemovable() && Environment.MEDIA_MOUNTED.equals(volume.getState()) && null != volume.getDirectory()) {
                found = volume.getDirectory().getAbsolutePath();
            }
        }
        extSdCard = found;
    }

    public static Object readObject(Context context, String name) {
        // Reads the one object writeObject stored under the same name; a missing file, an unknown
        // class or any other exception gives null, as does a stored null.
        try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(name))) {
            return in.readObject();
        } catch (Exception ex) {
            return null;
        }
    }

    public static boolean writeObject(Context context, String name, Object obj) {
        // MODE_PRIVATE replaces any existing file of that name rather than appending to it.
        try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(name, Context.MODE_PRIVATE))) {
            out.writeObject(obj);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    public static boolean deletePrivateFile(Context context, String name) {
        return context.deleteFile(name);
    }

    private static byte[] readAll(InputStream in) throws Exception {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            // Copies in 8 KB chunks until read reports the end; the finally closes the stream it
            // was handed, so callers give up ownership of it.
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    public static byte[] readFile(String path) {
        try {
            return readAll(new FileInputStream(path));
        } catch (Exception ex) {
            return null;
        }
    }

    public static boolean writeFile(String path, byte[] data) {
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(data);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    public static String readAssetsText(Context context, String asset) {
        try {
            // Decoded as UTF-8; a missing asset or a read error gives "", which callers cannot
            // tell apart from an empty asset.
            return new String(readAll(context.getAssets().open(asset)), "UTF-8");
        } catch (Exception ex) {
            return "";
        }
    }

    public static boolean copyFile(File src, File dst) {
        // The whole source is read into memory first, so an unreadable source returns false
        // without dst being created.
        byte[] data = readFile(src.getAbsolutePath());
        return null != data && writeFile(dst.getAbsolutePath(), data);
    }

    public static String realpath(String path) {
        try {
            // Null and "" are returned unchanged; other paths are resolved through symbolic links
            // and "." or ".." parts, and an I/O error gives "".
            return (null == path || path.isEmpty()) ? path : new File(path).getCanonicalPath();
        } catch (Exception ex) {
            return "";
        }
    }

    // true if the PKCS#12 file loads with the password
    public static boolean checkKeyStoreCertFile(String path, String password) {
        try (FileInputStream in = new FileInputStream(path)) {
            // A null password is tried as an empty one; a wrong password, a bad format or a
            // missing file all give false.
            KeyStore.getInstance("PKCS12").load(in, null != password ? password.toCharArray() : new char[0]);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }
}
