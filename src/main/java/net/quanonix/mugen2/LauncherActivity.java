/*
 * Decides at launch whether to go straight to the game or to check the game data against a remote
 * manifest.json, then downloads the changed files before handing over to Mugen2Activity. A
 * background thread fetches the manifest and compares each entry's SHA-256 and size with the saved
 * state file to build the list of files to fetch. Download threads write to .part files, verify
 * the hash, rename the file into place and record each finished path in the state file. When the
 * manifest requires a newer version code, the same download routine fetches an APK into the cache
 * and a PackageInstaller session installs it; the result comes back to this activity as an intent.
 * Worker threads change views only through mUi posts, and mBusy stops a second download from
 * starting while one runs.
 */
package net.quanonix.mugen2;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Downloads the game files from the data repository, shows a resumable
 * progress screen, then hands over to the game.
 * Update strategy: manifest.json lists the files as individually
 * SHA-256-addressed blobs; only files whose hash changed are downloaded.
 */
public class LauncherActivity extends Activity {
    /** Data repository. With the final slash. */
    static String DATA_URL = "https://mugen2.example/download/android-data/";
    /**
     * Holds the map of relative path to hex SHA-256 for each installed file; saveState writes it
     * through a temporary file and a rename.
     */
    static final String STATE_FILE = "data-state.json";
    /**
     * If a file with this name exists in the data directory, onCreate starts the game at once,
     * with no manifest check and no download.
     */
    static final String DEV_MARKER = "m2dev";
    static final String TAG = "Mugen2";
    /**
     * removeUpdateApks deletes cache files by this prefix, so no other cached file should start
     * with it.
     */
    static final String UPDATE_APK_PREFIX = "update-";
    /**
     * The PackageInstaller callback intent carries this action; onCreate and onNewIntent test for
     * it to show the install result instead of running the normal start flow.
     */
    static final String ACTION_INSTALL_RESULT = "net.quanonix.mugen2.INSTALL_RESULT";

    /**
     * Views may only be changed on the main thread, so the check, download and install threads
     * post every UI change through this handler.
     */
    final Handler mUi = new Handler(Looper.getMainLooper());
    TextView mTitle, mStatus, mDetail;
    ProgressBar mProgress;
    Button mButton, mButton2;
    File mDataDir;
    /** A download is running; back is blocked meanwhile. */
    volatile boolean mBusy;
    /**
     * Set when installApk sends the user to the install-permission settings; onResume reads it to
     * continue the install once permission is granted.
     */
    boolean mWaitingInstallPermission;
    /**
     * Chosen once in onCreate from the device language; t() reads it for every user-visible text.
     */
    boolean mTr;
    JSONObject mManifest;
    /**
     * mEntries holds every file listed in the manifest, and removeObsolete uses it to decide what
     * to keep; mMissing holds only the entries to download, plus the code entry if one is needed.
     * checkWorker fills both, and downloadWorker reads mMissing later.
     */
    final List<Entry> mEntries = new ArrayList<>();
    final List<Entry> mMissing = new ArrayList<>();
    /**
     * Bytes still to fetch, excluding bytes already in .part files; used for the free-space check,
     * the size shown to the user and the progress total.
     */
    long mMissingBytes;
    /** Downloaded launcher APK waiting to be installed. */
    File mUpdateApk;
    /** Time of last progress UI update (throttled). */
    long mLastPost;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        mTr = "tr".equals(Locale.getDefault().getLanguage());
        // Result of our own APK install (PackageInstaller callback): show it
        // instead of starting the game.
        if (ACTION_INSTALL_RESULT.equals(getIntent().getAction())) {
            // On the install-result path the UI is built even without storage, but applyDevUrl
            // runs only when the data directory exists, because it reads a file inside it.
            mDataDir = getExternalFilesDir(null);
            buildUi();
            if (mDataDir != null) applyDevUrl();
            onInstallResult(getIntent());
            return;
        }
        // If the game process is already alive, return to it without showing UI.
        if (Mugen2Activity.sRunning) {
            // Returns to the running game without building any UI and without a manifest check.
            startGame();
            return;
        }
        mDataDir = getExternalFilesDir(null);
        if (mDataDir != null && new File(mDataDir, DEV_MARKER).exists()) {
            startGame();
            return;
        }
        buildUi();
        if (mDataDir == null) {
            // retry is false here, so no button is shown; the screen stays on this message.
            showError(t("Depolama alanı kullanılamıyor.",
                        "Storage is not available."), false);
            return;
        }
        // Runs before checkData so that the manifest is already fetched from the overriding
        // repository.
        applyDevUrl();
        checkData();
    }

    /** Debug builds only: m2url.txt in the data directory overrides the data repository URL. */
    void applyDevUrl() {
        // On non-debuggable builds this returns at once and DATA_URL keeps its default.
        if ((getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) == 0) return;
        File f = new File(mDataDir, "m2url.txt");
        if (!f.exists()) return;
        try (InputStream in = new FileInputStream(f)) {
            byte[] buf = new byte[1024];
            // Only the result of a single read is used, at most 1024 bytes of the file.
            int n = in.read(buf);
            String u = n > 0 ? new String(buf, 0, n, "UTF-8").trim() : "";
            if (!u.isEmpty())
                DATA_URL = u.endsWith("/") ? u : u + "/";
            Log.i(TAG, "deneme deposu: " + DATA_URL);
        } catch (IOException e) {
            Log.w(TAG, "m2url.txt okunamadı", e);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (ACTION_INSTALL_RESULT.equals(intent.getAction()))
            onInstallResult(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returning from the "Install unknown apps" settings screen: continue
        // the install once the permission was granted.
        if (mWaitingInstallPermission && mUpdateApk != null && canInstall()) {
            mWaitingInstallPermission = false;
            installApk();
        }
    }

    /** Turkish or English, depending on the device language. */
    String t(String tr, String en) { return mTr ? tr : en; }

    /** Title, progress bar and two buttons in the center; no assets. */
    void buildUi() {
        // Keeps the screen on so that a long download isn't interrupted when the display turns
        // off.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setBackgroundColor(Color.rgb(16, 12, 10));
        int pad = dp(32);
        root.setPadding(pad, pad, pad, pad);
        mTitle = text(26, Color.rgb(230, 190, 120));
        mTitle.setTypeface(Typeface.DEFAULT_BOLD);
        mTitle.setText("Mugen2");
        root.addView(mTitle);
        mStatus = text(18, Color.WHITE);
        mStatus.setPadding(0, dp(16), 0, dp(8));
        root.addView(mStatus);
        mProgress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        // A maximum of 1000 gives steps of a tenth of a percent; postProgress scales
        // done*1000/total to fit this range.
        mProgress.setMax(1000);
        root.addView(mProgress, new LinearLayout.LayoutParams(dp(420), dp(14)));
        mDetail = text(14, Color.rgb(180, 170, 160));
        mDetail.setPadding(0, dp(8), 0, dp(16));
        root.addView(mDetail);
        // Two buttons side by side.
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER);
        mButton = new Button(this);
        mButton2 = new Button(this);
        row.addView(mButton);
        row.addView(mButton2);
        root.addView(row);
        // Both buttons start hidden; setButtons makes them visible when a label is given.
        mButton.setVisibility(View.GONE);
        mButton2.setVisibility(View.GONE);
        setContentView(root);
    }

    TextView text(int sp, int color) {
        TextView v = new TextView(this);
        v.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        v.setTextColor(color);
        v.setGravity(Gravity.CENTER);
        return v;
    }

    /**
     * Converts dp to pixels, rounding to the nearest: 32 dp at density 2.625 gives 84.0 + 0.5,
     * which truncates to 84 px.
     */
    int dp(int v) { return (int) (v * getResources().getDisplayMetrics().density + 0.5f); }

    /** Configures the two buttons; null text hides the button. */
    void setButtons(String t1, View.OnClickListener l1, String t2, View.OnClickListener l2) {
        // A null label hides the button, and a null listener also removes the listener set
        // earlier, so stale actions can't fire.
        mButton.setVisibility(t1 != null ? View.VISIBLE : View.GONE);
        mButton.setText(t1);
        mButton.setOnClickListener(l1);
        mButton2.setVisibility(t2 == null ? View.GONE : View.VISIBLE);
        mButton2.setText(t2);
        mButton2.setOnClickListener(l2);
    }

    /**
     * Posts to the UI thread, so workers can call it directly; with retry set, the button reruns
     * the whole check from the manifest fetch.
     */
    void showError(final String msg, final boolean retry) {
        mUi.post(() -> {
            mStatus.setText(msg);
            mProgress.setVisibility(View.GONE);
            setButtons(retry ? t("Tekrar dene", "Retry") : null,
                    retry ? v -> checkData() : null, null, null);
        });
    }

    static String mb(long bytes) {
        // Rounds to whole MiB: 157286400 bytes / 1048576 = 150.0, shown as "150 MB".
        return String.format(Locale.US, "%.0f MB", bytes / 1048576.0);
    }

    // ---- checking ----

    void checkData() {
        // Runs on the UI thread, from onCreate or a Retry button; it resets the views before the
        // network work starts.
        mStatus.setText(t("Oyun dosyaları denetleniyor...", "Checking game files..."));
        mDetail.setText("");
        mProgress.setVisibility(View.VISIBLE);
        mProgress.setIndeterminate(true);
        setButtons(null, null, null, null);
        // The network fetch can't run on the main thread, so the check runs on its own thread.
        new Thread(this::checkWorker, "m2-check").start();
    }

    void checkWorker() {
        // The state is loaded before the fetch so that the offline fallback below can tell whether
        // data was installed earlier.
        Map<String, String> state = loadState();
        try {
            mManifest = new JSONObject(new String(fetch(DATA_URL + "manifest.json"), "UTF-8"));
        } catch (Exception e) {
            Log.w(TAG, "manifest alınamadı", e);
            // If we already have a working data directory, start with what we have.
            if (!state.isEmpty() && new File(mDataDir, "pack/Index").exists()) {
                mUi.post(this::startGame);
            } else {
                showError(t("Sunucuya bağlanılamadı. İnternet bağlantınızı denetleyin.",
                            "Could not reach the server. Check your internet connection."), true);
            }
            return;
        }
        try {
            // Incompatible launcher version: either download the APK from the
            // repository or, when the manifest has no apk entry, just point to
            // the APK page.
            int minVer = mManifest.optInt("min_version_code", 0);
            // For example, curVer 41 with min_version_code 42 offers the update and skips the file
            // check; a manifest without the key gives 0, which never triggers it.
            int curVer = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            if (curVer < minVer) {
                // An "apk" object allows an in-app download and install; without one, the button
                // only opens apk_url in a browser.
                JSONObject apk = mManifest.optJSONObject("apk");
                if (apk != null) {
                    offerApkUpdate(apk.getString("sha256"), apk.getLong("size"));
                } else {
                    final String url = mManifest.optString("apk_url", "https://mugen2.example/download/");
                    mUi.post(() -> {
                        mProgress.setVisibility(View.GONE);
                        mStatus.setText(t("Oyunun yeni sürümü var. Güncellemeyi indirip kurun.",
                                          "A new version of the game is available. Download and install the update."));
                        setButtons(t("Güncellemeyi indir", "Download update"),
                                v -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))), null, null);
                    });
                }
                // The game isn't started while the version is too old; the user must update first.
                return;
            }
            // An old APK that was downloaded before but not installed yet is
            // simply discarded if we are up to date.
            removeUpdateApks(null);
            // The lists are reset because Retry can run checkWorker again on the same activity.
            mEntries.clear();
            mMissing.clear();
            mMissingBytes = 0;
            JSONArray files = mManifest.getJSONArray("files");
            for (int i = 0; i < files.length(); i++) {
                JSONObject o = files.getJSONObject(i);
                Entry e = new Entry();
                e.path = o.getString("path");
                e.sha = o.getString("sha256");
                e.size = o.getLong("size");
                // Paths with ".." or a leading "/" could resolve outside mDataDir; one such path
                // rejects the whole manifest and leads to the read error below.
                if (e.path.contains("..") || e.path.startsWith("/"))
                    throw new IOException("geçersiz yol: " + e.path);
                mEntries.add(e);
                File dest = new File(mDataDir, e.path);
                // An entry needs downloading when its recorded hash differs or the on-disk length
                // differs; a file that doesn't exist has length 0, so it matches only a zero-size
                // entry that is already recorded.
                if (!e.sha.equals(state.get(e.path)) || dest.length() != e.size) {
                    mMissing.add(e);
                    // For example, an entry of 1000 bytes with 300 bytes already in its .part file
                    // adds 700 to the total.
                    mMissingBytes += e.size - partLength(e);
                }
            }
            // Code update (libmain.so): downloaded like another manifest entry
            // when not installed yet; the file lives outside mDataDir.
            JSONObject code = mManifest.optJSONObject("code");
            // When CodeUpdate.isApplicable returns false for the manifest's code object,
            // CodeUpdate.clear is called instead.
            if (CodeUpdate.isApplicable(this, code)) {
                if (!CodeUpdate.isInstalled(this, code)) {
                    Entry e = new Entry();
                    e.path = "libmain.so";
                    e.sha = code.getString("sha256");
                    e.size = code.getLong("size");
                    // The destination comes from CodeUpdate.libFile and is keyed by the hash, so
                    // destFile and partFile use it instead of mDataDir.
                    e.dest = CodeUpdate.libFile(this, e.sha);
                    e.code = code;
                    mMissing.add(e);
                    mMissingBytes += e.size - partLength(e);
                }
            } else {
                CodeUpdate.clear(this);
            }
        } catch (Exception e) {
            Log.e(TAG, "manifest okunamadı", e);
            showError(t("Sunucudaki dosya listesi okunamadı.",
                        "Could not read the file list from the server."), true);
            return;
        }
        // Nothing to fetch: files dropped from the manifest are removed before the game starts.
        if (mMissing.isEmpty()) {
            removeObsolete(state);
            mUi.post(this::startGame);
            return;
        }
        // An empty state means no file was ever installed, so the text reads as a first download
        // rather than an update.
        final boolean first = state.isEmpty();
        final long free = mDataDir.getUsableSpace();
        final boolean metered = isMetered();
        mUi.post(() -> {
            mProgress.setVisibility(View.GONE);
            String head = (first ? t("Oyun dosyaları indirilecek", "Game files will be downloaded")
                                 : t("Oyun güncellemesi indirilecek", "A game update will be downloaded"));
            mStatus.setText(head + ": " + mb(mMissingBytes));
            String d = t("Boş alan: ", "Free space: ") + mb(free);
            if (metered)
                d += "\n" + t("Mobil veri kullanıyorsunuz; Wi-Fi önerilir.",
                              "You are on mobile data; Wi-Fi is recommended.");
            mDetail.setText(d);
            // Keeps a 200 MB margin (200L << 20 bytes): with 500 MB missing and 650 MB free, 650 <
            // 700 and the download is refused.
            if (free < mMissingBytes + (200L << 20)) {
                mStatus.setText(head + ": " + mb(mMissingBytes) + "\n"
                        + t("Yeterli boş alan yok.", "Not enough free space."));
                setButtons(t("Tekrar dene", "Retry"), v -> checkData(), null, null);
                return;
            }
            // On an unmetered connection an update downloads right away; the
            // first download and metered connections ask first.
            if (!metered && !first)
                startDownload();
            else
                setButtons(t("İndir", "Download"), v -> startDownload(), null, null);
        });
    }

    boolean isMetered() {
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            // If the query fails, the connection is treated as unmetered.
            return cm != null && cm.isActiveNetworkMetered();
        } catch (Exception e) {
            return false;
        }
    }

    // ---- downloading ----

    void startDownload() {
        // Called on the UI thread; the flag also blocks back presses until the worker clears it.
        if (mBusy) return;
        mBusy = true;
        setButtons(null, null, null, null);
        mProgress.setVisibility(View.VISIBLE);
        mProgress.setIndeterminate(false);
        mProgress.setProgress(0);
        new Thread(this::downloadWorker, "m2-download").start();
    }

    /** Final destination of entry e; code entries live outside mDataDir. */
    File destFile(Entry e) { return e.dest != null ? e.dest : new File(mDataDir, e.path); }

    /** Partial download file paired with destFile(e). */
    File partFile(Entry e) { return new File(destFile(e).getPath() + ".part"); }

    /** Length of e's partial download, bounded by the expected file size. */
    long partLength(Entry e) {
        File part = partFile(e);
        // Clamped to the entry size: a 1200-byte part for a 1000-byte file counts as 1000, and
        // downloadTo then discards that oversized part.
        return part.exists() ? Math.min(part.length(), e.size) : 0;
    }

    void downloadWorker() {
        final Map<String, String> state = loadState();
        // Snapshot of the total so that the progress bar reaches 1000 when all missing bytes have
        // arrived.
        final long total = mMissingBytes;
        // A one-element array, because the progress lambda cannot assign captured locals.
        final long[] done = {0};
        final long start = System.nanoTime();
        int i = 0;
        try {
            for (Entry e : mMissing) {
                final String label = String.format(Locale.US, "%s (%d/%d)",
                        t("İndiriliyor", "Downloading"), ++i, mMissing.size());
                // done[0] counts bytes across all files, so progress and speed cover the whole
                // batch.
                downloadOne(e, read -> {
                    done[0] += read;
                    postProgress(label, done[0], total, start);
                });
                // Each data file is recorded and the state saved right after it completes, so an
                // interrupted run keeps every finished file and retries only the rest.
                if (e.code != null) {
                    CodeUpdate.install(this, e.code, e.dest);
                } else {
                    state.put(e.path, e.sha);
                    saveState(state);
                }
            }
            // Old files are removed only after every download has succeeded.
            removeObsolete(state);
        } catch (Exception e) {
            Log.e(TAG, "indirme", e);
            // Partial .part files are kept: retry continues where it left off.
            mBusy = false;
            showError(t("İndirme yarıda kaldı. Kaldığı yerden devam etmek için tekrar deneyin.",
                        "The download was interrupted. Retry to continue where it left off.")
                    + "\n(" + e.getMessage() + ")", true);
            return;
        }
        mBusy = false;
        mUi.post(this::startGame);
    }

    /**
     * Called once per received chunk with that chunk's byte count.
     */
    interface Progress { void add(long read); }

    /** UI update at most every 200 ms, and always at the end. */
    void postProgress(final String label, final long done, final long total, final long startNanos) {
        long now = System.nanoTime();
        // Skips updates closer than 200 ms apart unless done has reached total, so the final state
        // is always shown.
        if (now - mLastPost < 200_000_000 && done < total)
            return;
        mLastPost = now;
        // For example, 50 MB done after 10 s gives 5 MB/s; 150 MB remaining gives an ETA of 30 s,
        // shown as "0:30". The 0.001 s floor avoids division by zero on the first call.
        final double speed = done / Math.max(0.001, (now - startNanos) / 1e9);
        final long eta = speed > 0 ? (long) ((total - done) / speed) : 0;
        mUi.post(() -> {
            mStatus.setText(label);
            // With a zero total the bar is shown full; otherwise 50 MB of 200 MB gives
            // 52428800*1000/209715200 = 250.
            mProgress.setProgress(total > 0 ? (int) (done * 1000 / total) : 1000);
            mDetail.setText(String.format(Locale.US,
                    "%s / %s   %.1f MB/s   %s %d:%02d",
                    mb(done), mb(total), speed / 1048576.0, t("kalan", "left"), eta / 60, eta % 60));
        });
    }

    /** Downloads one blob to its destination, resuming from the .part file if it exists. */
    void downloadOne(Entry e, Progress progress) throws Exception {
        // Blobs are addressed by hash under "o/" in the repository; the path serves only as the
        // label in error messages.
        downloadTo(DATA_URL + "o/" + e.sha, e.sha, e.size, destFile(e), e.path, progress);
    }

    /** SHA-256-verified download of url into dest (shared by the data blobs and the new launcher APK). */
    void downloadTo(String url, String sha, long size, File dest, String label, Progress progress)
            throws Exception {
        // The .part file sits beside the destination, so the final rename stays in the same
        // directory.
        File part = new File(dest.getPath() + ".part");
        File dir = dest.getParentFile();
        if (dir != null && !dir.isDirectory() && !dir.mkdirs())
            throw new IOException("klasör oluşturulamadı: " + dir);
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        long have = part.exists() ? part.length() : 0;
        // A part longer than the expected size can't be a prefix of the file, so it is dropped and
        // the download starts over.
        if (have > size) { part.delete(); have = 0; }
        // Rehash the existing .part bytes for the SHA-256 check over the whole file.
        if (have > 0) try (InputStream in = new FileInputStream(part)) {
            byte[] buf = new byte[65536];
            for (int n; (n = in.read(buf)) > 0; ) md.update(buf, 0, n);
        }
        if (have < size) {
            HttpURLConnection con = open(url);
            // Resumes from the first missing byte: with 4096 bytes already present, the header is
            // "bytes=4096-".
            if (have > 0) con.setRequestProperty("Range", "bytes=" + have + "-");
            int code = con.getResponseCode();
            // A 200 answer to a Range request carries the full body, so the old part and its
            // digest are discarded; with have now 0, the stream below overwrites rather than
            // appends.
            if (have > 0 && code == HttpURLConnection.HTTP_OK) {
                // The server does not support Range; download from the beginning.
                part.delete();
                have = 0;
                md.reset();
            } else if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                con.disconnect();
                throw new IOException("HTTP " + code + ": " + label);
            }
            try (InputStream in = con.getInputStream();
                 OutputStream out = new FileOutputStream(part, have > 0)) {
                byte[] buf = new byte[262144];
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                    md.update(buf, 0, n);
                    progress.add(n);
                }
            } finally {
                con.disconnect();
            }
        } else if (!part.exists()) {
            // An empty file needs no request, but the rename below still needs its part.
            new FileOutputStream(part).close();
        }
        // Both the length and the hash must match; on a mismatch the part is deleted so the next
        // attempt starts from zero rather than resuming corrupt bytes.
        if (part.length() != size || !hex(md.digest()).equals(sha)) {
            part.delete();
            throw new IOException(t("dosya bozuk indi, tekrar deneyin: ",
                                    "file corrupted, retry: ") + label);
        }
        // The old file is deleted first so that the rename can take its name.
        if (dest.exists() && !dest.delete()) throw new IOException("silinemedi: " + dest);
        if (!part.renameTo(dest))
            throw new IOException("taşınamadı: " + dest);
    }

    /**
     * Lowercase two-digit hex per byte, for example -1 becomes "ff"; it is compared with equals,
     * so manifest hashes must be lowercase too.
     */
    static String hex(byte[] d) {
        StringBuilder s = new StringBuilder();
        for (byte b : d) s.append(String.format("%02x", b));
        return s.toString();
    }

    HttpURLConnection open(String url) throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        // Connection attempts give up after 15 s, and a stalled read after 30 s; both end as an
        // IOException that the callers report with Retry.
        con.setConnectTimeout(15000);
        con.setReadTimeout(30000);
        con.setRequestProperty("Cache-Control", "no-cache");
        con.setRequestProperty("Accept-Encoding", "identity"); // hashes are of the raw bytes
        return con;
    }

    /**
     * Reads the whole body into memory; here it is used only for manifest.json.
     */
    byte[] fetch(String url) throws IOException {
        HttpURLConnection con = open(url);
        try {
            if (con.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + con.getResponseCode());
            try (InputStream in = con.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[16384];
                for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                return out.toByteArray();
            }
        } finally {
            con.disconnect();
        }
    }

    // ---- state file: relative path -> SHA-256 hash of the installed file ----

    Map<String, String> loadState() {
        // A missing or unreadable state file gives an empty map, which checkWorker treats as a
        // first install, so every file is checked as missing.
        Map<String, String> m = new HashMap<>();
        File f = new File(mDataDir, STATE_FILE);
        if (!f.exists()) return m;
        try (InputStream in = new FileInputStream(f)) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            byte[] buf = new byte[16384];
            for (int n; (n = in.read(buf)) > 0; ) b.write(buf, 0, n);
            JSONObject o = new JSONObject(new String(b.toByteArray(), "UTF-8"));
            Iterator<String> it = o.keys();
            while (it.hasNext()) {
                String k = it.next();
                m.put(k, o.getString(k));
            }
        } catch (Exception e) {
            Log.w(TAG, "durum dosyası okunamadı", e);
        }
        return m;
    }

    void saveState(Map<String, String> state) throws IOException {
        // Writing to a temporary file first means a crash mid-write leaves the previous state file
        // intact.
        File tmp = new File(mDataDir, STATE_FILE + ".tmp");
        try (OutputStream out = new FileOutputStream(tmp)) {
            out.write(new JSONObject(state).toString().getBytes("UTF-8"));
        }
        File dest = new File(mDataDir, STATE_FILE);
        // The old file is removed so that the rename can take its name.
        if (dest.exists()) dest.delete();
        if (!tmp.renameTo(dest))
            throw new IOException("durum dosyası yazılamadı");
    }

    /** Remove files no longer present in the manifest. */
    void removeObsolete(Map<String, String> state) {
        // With no entries, nothing is removed, rather than deleting every recorded file.
        if (mEntries.isEmpty()) return;
        Map<String, Boolean> keep = new HashMap<>();
        for (Entry e : mEntries) keep.put(e.path, true);
        boolean changed = false;
        for (Iterator<Map.Entry<String, String>> it = state.entrySet().iterator(); it.hasNext(); ) {
            String path = it.next().getKey();
            if (!keep.containsKey(path)) {
                // Only paths recorded in the state are considered; files that were never recorded
                // are left on disk.
                new File(mDataDir, path).delete();
                it.remove();
                changed = true;
            }
        }
        // The state is rewritten only when some entry was actually removed.
        if (changed) {
            try {
                saveState(state);
            } catch (IOException e) {
                Log.w(TAG, "durum dosyası yazılamadı", e);
            }
        }
    }

    // ---- launcher self-update ----

    /** Location of the new APK, named by its hash. */
    File updateApkFile(String sha) {
        // Falls back to internal cache when external storage is unavailable; removeUpdateApks
        // therefore scans both directories.
        File d = getExternalCacheDir();
        if (d == null) d = getCacheDir();
        return new File(d, UPDATE_APK_PREFIX + sha + ".apk");
    }

    /** Deletes downloaded-but-not-installed APKs except keep (+ its .part). */
    void removeUpdateApks(File keep) {
        for (File d : new File[] { getExternalCacheDir(), getCacheDir() }) {
            File[] fs = d == null ? null : d.listFiles();
            if (fs == null) continue;
            for (File f : fs) {
                // With keep set to update-<sha>.apk, that file and its .part survive and every
                // other update-* file is deleted.
                if (f.getName().startsWith(UPDATE_APK_PREFIX)
                        && (keep == null || (!f.getPath().equals(keep.getPath())
                                && !f.getPath().equals(keep.getPath() + ".part"))))
                    f.delete();
            }
        }
    }

    void offerApkUpdate(final String sha, final long size) {
        // The name includes the hash, so a different version gets a different file and the older
        // ones are removed.
        final File apk = updateApkFile(sha);
        removeUpdateApks(apk);
        // A complete file from an earlier run is installed straight away, with no download.
        final boolean ready = apk.exists() && apk.length() == size;
        final boolean metered = isMetered();
        mUi.post(() -> {
            mProgress.setVisibility(View.GONE);
            mStatus.setText(t("Oyunun yeni sürümü var", "A new version of the game is available")
                    + ": " + mb(size));
            mDetail.setText(metered ? t("Mobil veri kullanıyorsunuz; Wi-Fi önerilir.",
                                         "You are on mobile data; Wi-Fi is recommended.") : "");
            if (ready) {
                mUpdateApk = apk;
                installApk();
            } else if (!metered) {
                downloadApk(sha, size);
            } else {
                setButtons(t("Güncelle", "Update"), v -> downloadApk(sha, size), null, null);
            }
        });
    }

    void downloadApk(final String sha, final long size) {
        // Same guard as startDownload; it prevents two threads writing the same .part file.
        if (mBusy) return;
        mBusy = true;
        setButtons(null, null, null, null);
        mProgress.setVisibility(View.VISIBLE);
        mProgress.setIndeterminate(false);
        mProgress.setProgress(0);
        new Thread(() -> {
            File apk = updateApkFile(sha);
            // Only the bytes not already in the .part file count towards the total.
            long total = size - Math.min(size, new File(apk.getPath() + ".part").length());
            final long[] done = {0};
            final long start = System.nanoTime();
            final String label = t("Yeni sürüm indiriliyor", "Downloading the new version");
            try {
                downloadTo(DATA_URL + "o/" + sha, sha, size, apk, "APK",
                        n -> postProgress(label, done[0] += n, total, start));
            } catch (Exception e) {
                Log.e(TAG, "APK indirme", e);
                mBusy = false;
                showError(t("İndirme yarıda kaldı. Kaldığı yerden devam etmek için tekrar deneyin.",
                            "The download was interrupted. Retry to continue where it left off.")
                        + "\n(" + e.getMessage() + ")", true);
                return;
            }
            mBusy = false;
            // installApk changes views, so it runs on the UI thread.
            mUi.post(() -> {
                mUpdateApk = apk;
                installApk();
            });
        }, "m2-apk").start();
    }

    boolean canInstall() {
        // Before Android O there is no per-app install-sources permission, so installing is always
        // allowed there.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O || getPackageManager().canRequestPackageInstalls();
    }

    /** Installs the downloaded APK through the PackageInstaller API. */
    void installApk() {
        if (!canInstall()) {
            // onResume reads this flag after the user returns from settings.
            mWaitingInstallPermission = true;
            mProgress.setVisibility(View.GONE);
            mStatus.setText(t("Güncellemeyi kurmak için bu uygulamaya kurulum izni verin.",
                              "Allow this app to install the update."));
            mDetail.setText(t("Açılan ayarda \"Bu kaynaktan izin ver\"i açıp geri dönün.",
                              "Turn on \"Allow from this source\" in the settings that open, then come back."));
            setButtons(t("İzin ver", "Allow"), v -> {
                try {
                    // Opens the unknown-sources setting for this package only; failures are only
                    // logged, and the button stays.
                    startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:" + getPackageName())));
                } catch (Exception e) {
                    Log.w(TAG, "kurulum izni ayarı açılamadı", e);
                }
            }, null, null);
            return;
        }
        mStatus.setText(t("Güncelleme kuruluyor...", "Installing the update..."));
        mDetail.setText("");
        mProgress.setVisibility(View.VISIBLE);
        mProgress.setIndeterminate(true);
        setButtons(null, null, null, null);
        // Read on the UI thread before the worker starts, so the worker uses this exact file.
        final File apk = mUpdateApk;
        new Thread(() -> {
            try {
                PackageInstaller pi = getPackageManager().getPackageInstaller();
                PackageInstaller.SessionParams params =
                        new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
                params.setAppPackageName(getPackageName());
                params.setSize(apk.length());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                    params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
                int sid = pi.createSession(params);
                try (PackageInstaller.Session session = pi.openSession(sid)) {
                    // The streams are closed before commit: a session with open streams is refused.
                    try (InputStream in = new FileInputStream(apk);
                         OutputStream out = session.openWrite("base.apk", 0, apk.length())) {
                        byte[] buf = new byte[65536];
                        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                        session.fsync(out);
                    }
                    // A mutable PendingIntent lets the installer add the status extras that
                    // onInstallResult reads.
                    int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                            ? PendingIntent.FLAG_MUTABLE : 0; // result is delivered via extras
                    // The result comes back to this activity, through onCreate in a new instance
                    // or through onNewIntent.
                    Intent cb = new Intent(this, LauncherActivity.class)
                            .setAction(ACTION_INSTALL_RESULT);
                    session.commit(PendingIntent.getActivity(this, 0, cb,
                            flags | PendingIntent.FLAG_UPDATE_CURRENT).getIntentSender());
                }
            } catch (Exception e) {
                Log.e(TAG, "APK kurulumu", e);
                showInstallError(e.getMessage());
            }
        }, "m2-install").start();
    }

    /** Intent of our own PackageInstaller callback: confirm, finish, or retry. */
    void onInstallResult(Intent intent) {
        // An intent without a status is treated as a failure.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            ComponentName target = null;
            if (confirm != null) {
                // The intent comes from extras, so the selector and all URI grant flags are
                // removed and the intent is resolved to an explicit activity before it is
                // launched.
                confirm.setSelector(null);
                confirm.removeFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
                target = confirm.resolveActivity(getPackageManager());
            }
            // The confirmation screen belongs to the system installer, never to this app.
            if (target != null && !getPackageName().equals(target.getPackageName())) {
                confirm.setComponent(target);
                try {
                    startActivity(confirm);
                    return;
                } catch (Exception e) {
                    Log.e(TAG, "kurulum onayı açılamadı", e);
                }
            }
            // Reached when no target resolved, the target belongs to this app, or the launch
            // failed.
            showInstallError(null);
        } else if (status == PackageInstaller.STATUS_SUCCESS) {
            // Ask the user to reopen the game.
            mProgress.setVisibility(View.GONE);
            // The game isn't started from here; the user reopens it.
            mStatus.setText(t("Güncelleme kuruldu. Oyunu yeniden açın.",
                              "The update was installed. Open the game again."));
            setButtons(null, null, null, null);
        } else {
            // Any other status shows the installer's message, if any, with a Retry button.
            showInstallError(intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
        }
    }

    /**
     * Retry reinstalls the cached APK if it still exists; otherwise it repeats the whole check
     * from the manifest.
     */
    void showInstallError(final String msg) {
        mUi.post(() -> {
            mProgress.setVisibility(View.GONE);
            mStatus.setText(t("Güncelleme kurulmadı.", "The update was not installed.")
                    + (msg != null ? "\n(" + msg + ")" : ""));
            setButtons(t("Tekrar dene", "Retry"), v -> {
                if (mUpdateApk != null && mUpdateApk.exists())
                    installApk();
                else
                    checkData();
            }, null, null);
        });
    }

    // ---- start ----

    void startGame() {
        // The activity finishes right after the launch, so it isn't left in the back stack.
        Intent i = new Intent(this, Mugen2Activity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back is blocked while downloading; otherwise quit the start screen.
        if (!mBusy)
            super.onBackPressed();
    }

    static class Entry {
        String path, sha;
        /**
         * Expected byte count: it sets the length check, the resume limit and the free-space sum.
         */
        long size;
        /** Final destination for code entries (elsewhere); null = mDataDir/path. */
        File dest;
        /** The manifest's code entry for a code update; null for data files. */
        JSONObject code;
    }
}
