/*
 * Drives LauncherActivity end to end under Robolectric against a local HTTP repository served from
 * a temporary folder. Each test writes source files, turns them into blobs plus manifest.json with
 * DataRepository.make or store, may then edit the manifest or corrupt blobs, and launches the
 * activity. It then checks the status text, button and started intents. The launcher finishes its
 * work through the main looper, so await keeps idling that looper until a condition holds. setUp
 * points the launcher at the server through m2url.txt in the external files dir, which is also
 * where game data and the state file are installed.
 */
package net.quanonix.mugen2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInstaller;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Each job of ../shared/JOBS.md, from LauncherActivity's start, against the stand-in repository. */
@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    Application app;
    File files, repo, data;
    HttpServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Not reset between tests by Robolectric.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        files = tmp.newFolder("files");
        repo = tmp.newFolder("repo");
        // Port 0 takes a free port; the port actually bound is written into m2url.txt below.
        server = DataRepository.serve(repo, 0);
        // A debuggable build reads the repository's URL from m2url.txt.
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        // The launcher installs game files and its state file here, so the tests read their
        // results from data.
        data = app.getExternalFilesDir(null);
        write(new File(data, "m2url.txt"), "http://127.0.0.1:" + server.getAddress().getPort());
    }

    @After
    public void tearDown() { server.stop(0); }

    static void write(File f, String s) throws Exception {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), s.getBytes(StandardCharsets.UTF_8));
    }

    static String read(File f) throws Exception { return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8); }

    /**
     * Reading and rewriting the served manifest.json lets a test change what the next launch sees
     * without rebuilding the repository.
     */
    JSONObject manifest() throws Exception { return new JSONObject(read(new File(repo, "manifest.json"))); }

    void manifest(JSONObject m) throws Exception { write(new File(repo, "manifest.json"), m.toString()); }

    /** An entry for the blob of s, stored in the repository as the server side does. */
    JSONObject blob(String s) throws Exception {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        // store writes the blob under o/ and returns its hex hash; the size is the UTF-8 byte
        // count, so blob("apk") has size 3.
        return new JSONObject().put("sha256", DataRepository.store(repo, b)).put("size", b.length);
    }

    /**
     * install() runs without this and expects the mobile-data prompt; with a connected Wi-Fi
     * network the launcher downloads without waiting for a tap, as updateFetchesOnlyChangedFiles
     * relies on.
     */
    void wifi() {
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
    }

    /** Runs the main looper until done, for 20 s at most; false when time ran out. */
    static boolean await(BooleanSupplier done) throws Exception {
        // done is tested first, so a condition that already holds returns without idling; each
        // round idles the main looper and sleeps 10 ms so work off the main thread can progress.
        for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > end) return false;
            shadowOf(Looper.getMainLooper()).idle();
        }
        return true;
    }

    static String status(LauncherActivity a) { return a.mStatus.getText().toString(); }

    /** Waits until the screen shows text (the game must not start). */
    static void waitFor(LauncherActivity a, String text) throws Exception {
        // isFinishing also ends the wait, so a launcher that started the game fails at once with
        // its actual status as the message instead of waiting 20 s.
        await(() -> a.isFinishing() || status(a).contains(text));
        assertTrue(status(a), status(a).contains(text));
    }

    static void assertGameStarted(LauncherActivity a) throws Exception {
        // The launcher finishes when it hands over to the game, and the intent it started must
        // name Mugen2Activity.
        assertTrue("the game did not start", await(a::isFinishing));
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Mugen2Activity.class.getName(), i.getComponent().getClassName());
    }

    static LauncherActivity launch() { return Robolectric.buildActivity(LauncherActivity.class).setup().get(); }

    /** First start: the files are offered on mobile data, then downloaded with a tap. */
    void install() throws Exception {
        // The test files are a few bytes, so the offered size shows as 0 MB.
        LauncherActivity a = launch();
        waitFor(a, "Game files will be downloaded: 0 MB");
        String detail = a.mDetail.getText().toString();
        assertTrue(detail, detail.startsWith("Free space: ") && detail.contains("mobile data"));
        assertEquals("Download", a.mButton.getText().toString());
        a.mButton.performClick();
        assertGameStarted(a);
    }

    @Test
    public void firstStartDownloadsEveryFile() throws Exception {
        write(new File(files, "pack/Index"), "index");
        write(new File(files, "a.txt"), "a");
        write(new File(files, "empty"), "");
        DataRepository.make(files, repo);
        install();
        // A nested path, a plain file and a zero-length file are all installed, and the state file
        // holds one entry per file: 3.
        assertEquals("index", read(new File(data, "pack/Index")));
        assertEquals("a", read(new File(data, "a.txt")));
        assertTrue(new File(data, "empty").isFile());
        assertEquals(3, new JSONObject(read(new File(data, LauncherActivity.STATE_FILE))).length());
    }

    @Test
    public void updateFetchesOnlyChangedFiles() throws Exception {
        write(new File(files, "a.txt"), "a");
        write(new File(files, "b.txt"), "b");
        write(new File(files, "sub/c.txt"), "c");
        DataRepository.make(files, repo);
        install();
        write(new File(files, "a.txt"), "a2");
        new File(files, "b.txt").delete();
        DataRepository.make(files, repo);
        // Only the changed file's blob is left to serve.
        for (File f : new File(repo, "o").listFiles()) f.delete();
        DataRepository.store(repo, "a2".getBytes(StandardCharsets.UTF_8));
        // On Wi-Fi the update starts without the Download tap.
        wifi();
        assertGameStarted(launch());
        assertEquals("a2", read(new File(data, "a.txt")));
        // A file missing from the new manifest is deleted from data and dropped from the state
        // file.
        assertFalse(new File(data, "b.txt").exists());
        assertFalse(read(new File(data, LauncherActivity.STATE_FILE)).contains("b.txt"));
        // Nothing changed: the game starts at once.
        assertGameStarted(launch());
    }

    @Test
    public void resumesPartAndRejectsCorruptBlob() throws Exception {
        byte[] a = new byte[100000];
        // Each byte is its index modulo 256, so bytes taken from the wrong offset would differ
        // from a.
        for (int i = 0; i < a.length; i++) a[i] = (byte) i;
        Files.write(new File(files, "a.bin").toPath(), a);
        write(new File(files, "b.txt"), "good");
        DataRepository.make(files, repo);
        // The .part holds a's first half; the served blob's first half is wrong, so only a
        // Range request for the rest gives a's bytes.
        Files.write(new File(data, "a.bin.part").toPath(), Arrays.copyOf(a, 50000));
        // The correct blob is stored first so its hash names a's true content; the served copy
        // then differs in byte 0, so a full download fails the hash check while resuming at byte
        // 50000 does not.
        File blobA = new File(repo, "o/" + DataRepository.store(repo, a));
        byte[] served = a.clone();
        served[0]++;
        Files.write(blobA.toPath(), served);
        String goodSha = DataRepository.store(repo, "good".getBytes(StandardCharsets.UTF_8));
        // "evil" has the same 4 bytes as "good", so only the hash check can reject it.
        write(new File(repo, "o/" + goodSha), "evil");
        LauncherActivity l = launch();
        waitFor(l, "Game files will be downloaded: ");
        l.mButton.performClick();
        // a completes while b fails, so the run ends as interrupted with a.bin installed and no
        // leftover b.txt.part.
        waitFor(l, "The download was interrupted. Retry to continue where it left off.");
        assertTrue(status(l), status(l).contains("file corrupted, retry: b.txt"));
        assertArrayEquals(a, Files.readAllBytes(new File(data, "a.bin").toPath()));
        assertFalse(new File(data, "b.txt.part").exists());
        // Retry checks again: a is installed, only b is left.
        write(new File(repo, "o/" + goodSha), "good");
        assertEquals("Retry", l.mButton.getText().toString());
        l.mButton.performClick();
        // After the retry the remaining file is offered as a game update, then one more tap
        // downloads it.
        waitFor(l, "A game update will be downloaded: ");
        l.mButton.performClick();
        assertGameStarted(l);
        assertEquals("good", read(new File(data, "b.txt")));
    }

    @Test
    public void offlineStartsInstalledDataOnly() throws Exception {
        // Stopping the server before launch makes the manifest fetch fail.
        server.stop(0);
        LauncherActivity a = launch();
        waitFor(a, "Could not reach the server.");
        assertEquals(View.VISIBLE, a.mButton.getVisibility());
        // A state file listing pack/Index with that file present is enough for an offline launch
        // to start the game.
        write(new File(data, LauncherActivity.STATE_FILE), "{\"pack/Index\": \"0\"}");
        write(new File(data, "pack/Index"), "index");
        assertGameStarted(launch());
    }

    @Test
    public void refusesBadPathsAndMissingSpace() throws Exception {
        // A path leaving the data folder makes the launcher treat the whole file list as
        // unreadable.
        JSONObject m = new JSONObject().put("files", new JSONArray().put(blob("x").put("path", "../x")));
        manifest(m);
        LauncherActivity a = launch();
        waitFor(a, "Could not read the file list from the server.");
        assertEquals("Retry", a.mButton.getText().toString());
        // The entry is edited in place to a safe path with 1L << 50 bytes (about 1.1 PB), which no
        // device has free, so the space check fails before any download.
        m.getJSONArray("files").getJSONObject(0).put("path", "big").put("size", 1L << 50);
        manifest(m);
        a.mButton.performClick();
        waitFor(a, "Not enough free space.");
        assertEquals("Retry", a.mButton.getText().toString());
    }

    @Test
    public void launcherUpdateDownloadsApk() throws Exception {
        DataRepository.make(files, repo);
        // codeUpdateRules finds version_code 1 applicable, so the test app's versionCode is 1 and
        // a minimum of 2 marks it outdated.
        JSONObject m = manifest().put("min_version_code", 2).put("apk_url", "https://apk.example/");
        manifest(m);
        LauncherActivity a = launch();
        waitFor(a, "A new version of the game is available.");
        a.mButton.performClick();
        // Without an apk entry the button only opens apk_url.
        assertEquals("https://apk.example/", shadowOf(a).getNextStartedActivity().getDataString());
        // With an apk entry on mobile data: behind Update; older update APKs are deleted.
        JSONObject apk = blob("apk");
        // An older update APK in the external cache is deleted when the launcher checks.
        File old = new File(app.getExternalCacheDir(), "update-old.apk");
        write(old, "old");
        manifest(m.put("apk", apk));
        a = launch();
        waitFor(a, "A new version of the game is available: 0 MB");
        assertFalse(old.exists());
        assertEquals("Update", a.mButton.getText().toString());
        a.mButton.performClick();
        // The APK is downloaded, but installing waits for permission, which setUp withholds.
        waitFor(a, "Allow this app to install the update.");
        File downloaded = new File(app.getExternalCacheDir(), "update-" + apk.getString("sha256") + ".apk");
        assertEquals("apk", read(downloaded));
        // Once the app is current, every update APK goes.
        manifest(m.put("min_version_code", 1));
        assertGameStarted(launch());
        assertFalse(downloaded.exists());
    }

    @Test
    public void installsDownloadedApk() throws Exception {
        DataRepository.make(files, repo);
        JSONObject apk = blob("apk");
        manifest(manifest().put("min_version_code", 2).put("apk", apk));
        // A complete APK is installed without a new download.
        write(new File(app.getExternalCacheDir(), "update-" + apk.getString("sha256") + ".apk"), "apk");
        ActivityController<LauncherActivity> c = Robolectric.buildActivity(LauncherActivity.class).setup();
        LauncherActivity a = c.get();
        waitFor(a, "Allow this app to install the update.");
        a.mButton.performClick();
        // Without permission the button sends the user to the unknown-sources setting.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(a).getNextStartedActivity().getAction());
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        // With permission granted, pause and resume make the launcher check again and commit the
        // install session.
        c.pause().resume();
        // The committed session calls back into LauncherActivity.
        Intent[] cb = new Intent[1];
        // The session's status intent arrives asynchronously as an activity start on the
        // application, so it is awaited.
        assertTrue(await(() -> (cb[0] = shadowOf(app).getNextStartedActivity()) != null));
        assertEquals(LauncherActivity.ACTION_INSTALL_RESULT, cb[0].getAction());
        // The installer asks for confirmation: its screen is started (onNewIntent).
        ComponentName installer = new ComponentName("com.android.packageinstaller", "com.android.packageinstaller.Confirm");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(installer);
        // On pending user action the launcher starts the installer's confirmation intent carried
        // in EXTRA_INTENT.
        c.newIntent(new Intent(cb[0]).putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, new Intent().setComponent(installer)));
        assertEquals(installer, shadowOf(a).getNextStartedActivity().getComponent());
        // Success reaches a new launcher (onCreate); failure offers Retry.
        a = Robolectric.buildActivity(LauncherActivity.class,
                new Intent(cb[0]).putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS)).setup().get();
        assertEquals("The update was installed. Open the game again.", status(a));
        // On failure the installer's message is shown in parentheses and Retry is offered.
        c.newIntent(new Intent(cb[0]).putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "no"));
        waitFor(c.get(), "The update was not installed.\n(no)");
        assertEquals("Retry", c.get().mButton.getText().toString());
    }

    @Test
    public void codeUpdateInstallsLibrary() throws Exception {
        write(new File(files, "a.txt"), "a");
        DataRepository.make(files, repo);
        // Version code 1 and the device's first ABI make the entry applicable, so install()
        // downloads the library too.
        JSONObject code = blob("lib").put("version_code", 1).put("abi", Build.SUPPORTED_ABIS[0]);
        manifest(manifest().put("code", code));
        install();
        File lib = CodeUpdate.libFile(app, code.getString("sha256"));
        assertEquals("lib", read(lib));
        // The library lies outside the external data folder.
        assertFalse(lib.getPath().startsWith(data.getPath()));
        // Installed: the next check fetches nothing.
        assertGameStarted(launch());
        // Another build's library is cleared.
        manifest(manifest().put("code", code.put("version_code", 2)));
        assertGameStarted(launch());
        assertFalse(lib.exists());
    }

    @Test
    public void codeUpdateRules() throws Exception {
        // "ab" names the file only; size 3 matches the "lib" written below.
        JSONObject code = new JSONObject().put("sha256", "ab").put("size", 3).put("version_code", 1)
                .put("abi", Build.SUPPORTED_ABIS[0]);
        assertTrue(CodeUpdate.isApplicable(app, code));
        assertFalse(CodeUpdate.isApplicable(app, new JSONObject(code.toString()).put("abi", "mips")));
        File lib = CodeUpdate.libFile(app, "ab");
        write(lib, "lib");
        // The file exists, but no hash is recorded yet.
        assertFalse(CodeUpdate.isInstalled(app, code));
        CodeUpdate.install(app, code, lib);
        assertTrue(CodeUpdate.isInstalled(app, code));
        // Two bytes against a size of 3 make it not installed.
        write(lib, "li");
        assertFalse(CodeUpdate.isInstalled(app, code));
    }

    @Test
    public void shortcuts() throws Exception {
        // With DEV_MARKER present the launcher builds no screen, so mStatus stays null, and starts
        // the game at once.
        write(new File(data, LauncherActivity.DEV_MARKER), "");
        LauncherActivity a = launch();
        assertNull(a.mStatus);
        assertGameStarted(a);
        new File(data, LauncherActivity.DEV_MARKER).delete();
        // sRunning is static and outlives the test, so it is reset in finally.
        Mugen2Activity.sRunning = true;
        try {
            assertGameStarted(launch());
        } finally {
            Mugen2Activity.sRunning = false;
        }
        // repo has no manifest.json here, and under a Turkish locale the resulting status is
        // expected in Turkish; the locale is restored for later tests.
        Locale.setDefault(new Locale("tr"));
        try {
            a = launch();
            waitFor(a, "Sunucuya bağlanılamadı.");
        } finally {
            Locale.setDefault(Locale.US);
        }
        // While mBusy is true, back leaves the launcher open; once it is false, back finishes it.
        a.mBusy = true;
        a.onBackPressed();
        assertFalse(a.isFinishing());
        a.mBusy = false;
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }
}
