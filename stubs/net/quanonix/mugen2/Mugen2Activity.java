package net.quanonix.mugen2;

import android.app.Activity;
import android.os.Bundle;

/**
 * Stand-in for the game. The real Mugen2Activity runs the game's native engine, which is not
 * here; this one only keeps sRunning true while it lives, as LauncherActivity reads it.
 */
public class Mugen2Activity extends Activity {
    /** The game is alive: the launcher returns to it without its screen. */
    static boolean sRunning;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        sRunning = true;
    }

    @Override
    protected void onDestroy() {
        sRunning = false;
        super.onDestroy();
    }
}
