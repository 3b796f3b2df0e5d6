package jp.tordenor.mapsgrandprix;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import example.circuits.CircuitServer;

/** Starts the app as its launcher does and moves Robolectric's clock and threads on. */
final class RunApp {
    private RunApp() {
    }

    /** The launcher activity for the given stored circuit, shown and waiting at its starting grid. */
    static ActivityController<MapsGrandPrixActivity> start(int circuitId) throws Exception {
        CircuitServer.start();
        prefs().edit().putInt("circuit_id", circuitId).commit();
        ActivityController<MapsGrandPrixActivity> controller =
                Robolectric.buildActivity(MapsGrandPrixActivity.class).setup();
        final MapsGrandPrixActivity activity = controller.get();
        until(new Callable<Boolean>() {
            public Boolean call() {
                return activity.btnPlay.getVisibility() == View.VISIBLE;
            }
        });
        return controller;
    }

    static android.content.SharedPreferences prefs() {
        Context context = RuntimeEnvironment.getApplication();
        return context.getSharedPreferences(context.getString(R.string.prefs_file), Context.MODE_PRIVATE);
    }

    /** Presses a dialog's button; the dialog hands the press on through the main looper. */
    static void answer(android.app.AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        idle(0);
    }

    /** Runs the main looper's tasks due in the next ms milliseconds. */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Lets background tasks and the main looper go on, 100 ms of the clock at a time, until done. */
    static void until(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 1000 && !done.call(); i++) {
            idle(100);
            Thread.sleep(5);
        }
        assertTrue(done.call());
    }
}
