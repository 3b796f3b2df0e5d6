package jp.tordenor.mapsgrandprix;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startFliesToTheStartingGridOfTheStoredCircuit() throws Exception {
        MapsGrandPrixActivity activity = RunApp.start(1).get();
        // The expected title ends with a space, and the comparison is exact, so that space must
        // stay.
        assertEquals("Suzuka Circuit ", activity.toolbarTitle.getText().toString());
        // The grid is the shape's first point, facing its second one.
        assertCamera(activity, 34.843100, 136.540800, 219.9986);
        assertEquals(90, activity.map.getCameraPosition().tilt, 0);
        assertEquals(View.VISIBLE, activity.btnPlay.getVisibility());
        assertEquals("Tap screen to start", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theSatelliteAnswerSetsTheMapType() throws Exception {
        MapsGrandPrixActivity activity = RunApp.start(6).get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Monaco is a street circuit between buildings", shadowOf(dialog).getTitle().toString());
        // The map is already satellite before any answer, and the negative button is what turns it
        // back to normal.
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, activity.map.getMapType());
        RunApp.answer(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, activity.map.getMapType());
    }

    @Test
    public void withoutAShapeFileTheDatabasePositionAndHeadingStay() throws Exception {
        MapsGrandPrixActivity activity = RunApp.start(3).get();
        assertEquals("Twin Ring Motegi ", activity.toolbarTitle.getText().toString());
        // The camera is expected to keep this position and a bearing of 90, since no shape moves
        // it to a grid.
        assertCamera(activity, 36.532500, 140.227500, 90);
    }

    @Test
    public void aStoredIdWithoutACircuitOpensTheSelectionAndLoadsNothing() throws Exception {
        RunApp.storeCircuit(-1);
        // The activity is built directly here, and the idle lets its posted work run before the
        // next started activity is read.
        MapsGrandPrixActivity activity = Robolectric.buildActivity(MapsGrandPrixActivity.class).setup().get();
        RunApp.idle(1000);
        assertEquals(SelectCircuit.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aShapeLoadedBeforeTheMapIsHandedOverWaitsForIt() throws Exception {
        ActivityController<MapsGrandPrixActivity> controller = RunApp.start(1);
        // With the map dropped, pause and resume take the activity through resume without a map.
        // The test then waits for a map to arrive and for the camera to reach the grid, so a shape
        // already loaded must still be applied once the map comes.
        controller.get().map = null;
        controller.pause().resume();
        RunApp.until(() -> controller.get().map != null);
        RunApp.untilGrid(controller.get(), 34.843100, 136.540800);
    }

    @Test
    public void anUpgradeKeepsTheCopiedCircuits() {
        DatabaseHelper helper = new DatabaseHelper(RuntimeEnvironment.getApplication(), true);
        SQLiteDatabase db = helper.openDatabase();
        // onUpgrade from version 1 to 2 on the opened database must leave 14 circuit rows.
        helper.onUpgrade(db, 1, 2);
        assertEquals(14, DatabaseUtils.queryNumEntries(db, "circuit"));
    }

    private static void assertCamera(MapsGrandPrixActivity activity, double lat, double lon, double bearing) {
        CameraPosition camera = activity.map.getCameraPosition();
        assertEquals(lat, camera.target.latitude, 1e-5);
        assertEquals(lon, camera.target.longitude, 1e-5);
        assertEquals(bearing, camera.bearing, 1e-3);
    }
}
