/*
 * Robolectric tests of route drawing, cruising and the about dialog, on circuit 1 unless noted.
 * Map calls are read back from the GoogleMap log tag or from the camera target, and compared with
 * the activity's shapes list.
 */
package jp.tordenor.mapsgrandprix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.preference.PreferenceManager;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RouteCruiseAboutTest {
    @Test
    public void theRouteIsDrawnAlongTheShapeOrAToastSaysThereIsNone() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("route", true).commit();
        MapsGrandPrixActivity activity = RunApp.start(1).get();
        List<String> segments = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GoogleMap"))
            if (item.msg.startsWith("addPolyline"))
                segments.add(item.msg);
        // 14 shape points make 13 segments, each joining points i-1 and i, with width 10.0 and
        // opaque red.
        assertEquals(13, segments.size());
        for (int i = 1; i < 14; i++)
            assertEquals("addPolyline points=[" + activity.shapes.get(i - 1) + ", " + activity.shapes.get(i)
                    + "] width=10.0 color=#ffff0000", segments.get(i - 1));

        // Circuit 3 has no shape, so starting on it shows the toast instead of a route.
        RunApp.start(3);
        assertTrue(ShadowToast.showedToast("No shape data for this circuit"));
    }

    @Test
    public void aTapAtTheGridCruisesAlongTheShapeAndLapsUntilPaused() throws Exception {
        MapsGrandPrixActivity activity = RunApp.start(1).get();
        // A click on the map fragment's view starts the cruise, whose first jump goes to
        // shapes[1], not shapes[0].
        activity.getSupportFragmentManager().findFragmentById(R.id.map).getView().performClick();
        assertSame(activity.shapes.get(1), activity.map.getCameraPosition().target);
        for (int i = 2; i <= 15; i++) {
            RunApp.nextMove(activity);
            // i % 14 wraps the index: i = 14 expects shapes[0] and i = 15 expects shapes[1], so
            // the cruise starts a second lap.
            assertSame(activity.shapes.get(i % 14), activity.map.getCameraPosition().target);
        }
        activity.btnPause.performClick();
        LatLng paused = activity.map.getCameraPosition().target;
        // Even 30 s of clock must leave the camera on the same target object.
        RunApp.idle(30000);
        assertSame(paused, activity.map.getCameraPosition().target);
    }

    @Test
    public void aboutShowsTheAppNameAndOkClosesIt() throws Exception {
        MapsGrandPrixActivity activity = RunApp.start(1).get();
        activity.toolbar.getMenu().performIdentifierAction(R.id.menu_about, 0);
        AlertDialog dialog = RunApp.nextDialog(null);
        assertEquals("Maps Grand Prix", shadowOf(dialog).getTitle().toString());
        // The positive button closes the dialog once the main looper has run the press.
        RunApp.answer(dialog, AlertDialog.BUTTON_POSITIVE);
        assertFalse(dialog.isShowing());
    }
}
