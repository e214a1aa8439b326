/*
 * Decides whether the manifest's native-library entry suits this build and device, tells whether
 * it is already installed, and records or wipes the installed library. Libraries sit in the
 * private "code" directory under names built from their hash, and the "sha256" value in the "code"
 * preferences records which one counts. isInstalled needs both to agree; install writes the record
 * once the file is in place, and clear removes both. Call install only with a file already at
 * libFile's path, since every other file in that directory is deleted.
 */
package net.quanonix.mugen2;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.json.JSONObject;

/**
 * Code update: the game's native library (libmain.so), named by the manifest's optional "code"
 * entry {"sha256", "size", "version_code", "abi"}. It is kept in private internal storage,
 * because native code cannot be loaded from external storage, and the installed hash is
 * recorded here instead of in the data state file.
 */
class CodeUpdate {
    /** Location of the library with hash sha, named by its hash. */
    static File libFile(Context c, String sha) {
        return new File(c.getDir("code", Context.MODE_PRIVATE), "libmain-" + sha + ".so");
    }

    /** The entry is for this build: same versionCode as the Java code, and an ABI of the device. */
    static boolean isApplicable(Context c, JSONObject code) {
        if (code == null) return false;
        // Any failure, such as getPackageInfo throwing, counts as not applicable rather than
        // propagating.
        try {
            int ver = c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionCode;
            return code.optInt("version_code", -1) == ver
                    && Arrays.asList(Build.SUPPORTED_ABIS).contains(code.optString("abi"));
        } catch (Exception e) {
            return false;
        }
    }

    /** The recorded hash is code's and its library is there with code's size. */
    static boolean isInstalled(Context c, JSONObject code) {
        String sha = code.optString("sha256");
        File lib = libFile(c, sha);
        // The size must match as well: in codeUpdateRules a library cut to 2 bytes against a size
        // of 3 reads as not installed.
        return sha.equals(c.getSharedPreferences("code", Context.MODE_PRIVATE).getString("sha256", null))
                && lib.isFile() && lib.length() == code.optLong("size", -1);
    }

    /** Records the verified lib as the installed code and deletes the libraries of other hashes. */
    static void install(Context c, JSONObject code, File lib) throws IOException {
        SharedPreferences.Editor ed = c.getSharedPreferences("code", Context.MODE_PRIVATE).edit();
        // commit writes at once and reports failure, so older libraries are deleted only after the
        // new hash is stored; if the write fails they stay.
        if (!ed.putString("sha256", code.optString("sha256")).commit())
            throw new IOException("kod kaydı yazılamadı");
        File[] fs = lib.getParentFile().listFiles();
        for (File f : fs != null ? fs : new File[0])
            if (!f.equals(lib)) f.delete();
    }

    /** Deletes every installed library and the record, so no outdated or foreign library stays. */
    static void clear(Context c) {
        c.getSharedPreferences("code", Context.MODE_PRIVATE).edit().remove("sha256").commit();
        // libFile with an empty hash serves only to reach the "code" directory; when listFiles
        // gives null, nothing is deleted.
        File[] fs = libFile(c, "").getParentFile().listFiles();
        for (File f : fs != null ? fs : new File[0]) f.delete();
    }
}
