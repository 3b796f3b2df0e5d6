package jp.tordenor.mapsgrandprix;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import example.circuits.CircuitServer;

/** Starts the app as its launcher does and moves Robolectric's clock and threads on. */
final class RunApp {
    private RunApp() {
    }

    /** The launcher activity for the given stored circuit, shown and waiting at its starting grid. */
    static ActivityController<MapsGrandPrixActivity> start(int circuitId) throws Exception {
        CircuitServer.start();
        storeCircuit(circuitId);
        ActivityController<MapsGrandPrixActivity> controller =
                Robolectric.buildActivity(MapsGrandPrixActivity.class).setup();
        until(() -> controller.get().btnPlay.getVisibility() == View.VISIBLE);
        return controller;
    }

    /** Stores the circuit id as the selection screens do. */
    static void storeCircuit(int circuitId) {
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences(context.getString(R.string.prefs_file), Context.MODE_PRIVATE).edit()
                .putInt("circuit_id", circuitId).commit();
    }

    /** Waits until the camera stands at the given starting grid and play shows. */
    static void untilGrid(MapsGrandPrixActivity activity, double lat, double lon) throws Exception {
        until(() -> Math.abs(activity.map.getCameraPosition().target.latitude - lat) < 1e-5
                && Math.abs(activity.map.getCameraPosition().target.longitude - lon) < 1e-5
                && activity.btnPlay.getVisibility() == View.VISIBLE);
    }

    /** Waits for the camera's next move; returns where it was before. */
    static LatLng nextMove(MapsGrandPrixActivity activity) throws Exception {
        LatLng from = activity.map.getCameraPosition().target;
        until(() -> activity.map.getCameraPosition().target != from);
        return from;
    }

    /** Waits for a dialog other than the given one to show. */
    static AlertDialog nextDialog(AlertDialog shown) throws Exception {
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog() != shown
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Presses a dialog's button; the dialog hands the press on through the main looper. */
    static void answer(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        idle(0);
    }

    /** Runs the main looper's tasks due in the next ms milliseconds. */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Lets background tasks and the main looper go on, 50 ms of the clock at a time, until done. */
    static void until(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!done.call() && System.currentTimeMillis() < end) {
            idle(50);
            Thread.sleep(1);
        }
        assertTrue(done.call());
    }
}
