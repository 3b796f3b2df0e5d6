/*
 * Robolectric tests of driving on circuit 1: the pedals, the timed run with its continue dialog,
 * pause and play, and steering by tilt. Each test starts the app at its grid through RunApp. A
 * move is checked by reading the camera target before and after it and comparing distance and
 * heading. The car is a static field of MapsGrandPrixActivity, so speeds are set and read there.
 */
package jp.tordenor.mapsgrandprix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class DriveTest {
    /**
     * Set by each test before assertMove, which reads it.
     */
    MapsGrandPrixActivity activity;

    @Test
    public void pedalsSetTheSpeedAndTheCarDrivesUntilTheTimeLimit() throws Exception {
        // Stored before the activity starts, so the drive below reaches its 2 s limit after a few
        // moves.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("timelimit", "2").commit();
        activity = RunApp.start(1).get();
        activity.btnAccel.performClick();
        // Each tap changes the speed by one step, and the label keeps a trailing space.
        assertEquals("1 km/h ", activity.txtVelocity.getText().toString());
        activity.btnBrake.performClick();
        assertEquals("0 km/h ", activity.txtVelocity.getText().toString());
        // A long press repeats the step until the button is released.
        activity.btnAccel.performLongClick();
        RunApp.until(() -> MapsGrandPrixActivity.car.getVelocity() >= 3);
        // The ACTION_UP ends the repeat; over the next 400 ms the test allows at most one more
        // step.
        activity.btnAccel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        int released = MapsGrandPrixActivity.car.getVelocity();
        Thread.sleep(400);
        RunApp.idle(0);
        assertTrue(MapsGrandPrixActivity.car.getVelocity() <= released + 1);

        // 100 km/h is 13 m a 500 ms move, along the grid's heading.
        MapsGrandPrixActivity.car.setVelocity(100);
        activity.btnPlay.performClick();
        assertMove(13, 220);

        // At the limit of 2 s, yes goes on and no stops the car.
        AlertDialog dialog = RunApp.nextDialog(null);
        assertEquals("Continue?", shadowOf(dialog).getTitle().toString());
        RunApp.answer(dialog, AlertDialog.BUTTON_POSITIVE);
        assertMove(13, 220);
        dialog = RunApp.nextDialog(dialog);
        // Clearing the log first makes entry 0 the first map call after no is pressed, and that
        // call must turn gestures back on.
        ShadowLog.clear();
        RunApp.answer(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertEquals("0 km/h ", activity.txtVelocity.getText().toString());
        assertEquals("setAllGesturesEnabled true", ShadowLog.getLogsForTag("GoogleMap").get(0).msg);
    }

    @Test
    public void pauseStopsTheCarAndPlayGoesOn() throws Exception {
        activity = RunApp.start(1).get();
        activity.btnPlay.performClick();
        MapsGrandPrixActivity.car.setVelocity(100);
        assertMove(13, 220);
        activity.btnPause.performClick();
        assertEquals(View.VISIBLE, activity.btnPlay.getVisibility());
        LatLng paused = activity.map.getCameraPosition().target;
        // 2 s of clock pass while paused; assertSame compares the target object, so any camera
        // move at all would fail.
        RunApp.idle(2000);
        assertSame(paused, activity.map.getCameraPosition().target);
        activity.btnPlay.performClick();
        assertMove(13, 220);
        // Play right after pause goes on at one move a tick, not two.
        activity.btnPause.performClick();
        activity.btnPlay.performClick();
        LatLng played = activity.map.getCameraPosition().target;
        // One 500 ms tick must give one 13 m move; two ticks would give about 26 m.
        RunApp.idle(500);
        assertEquals(13, CalcDistance.getDistance(played, activity.map.getCameraPosition().target), 0.5);
    }

    @Test
    public void tiltingThePhoneTurnsAMovingCar() throws Exception {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetic = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        // The sensors are registered before the activity starts, so they exist when it registers
        // its listeners.
        shadowOf(sensors).addSensor(accelerometer);
        shadowOf(sensors).addSensor(magnetic);
        activity = RunApp.start(1).get();
        activity.btnPlay.performClick();
        MapsGrandPrixActivity.car.setVelocity(100);
        assertMove(13, 220);

        // Portrait, tilted to one side: gravity has a part along the phone's x axis.
        send(sensors, magnetic, 0, 20, -40);
        send(sensors, accelerometer, -3, 9, 1);
        // With a delta of 1, the steering must differ from 0 by more than 1.
        assertNotEquals(0, activity.steering, 1);
        float bearing = activity.map.getCameraPosition().bearing;
        RunApp.nextMove(activity);
        // The next move turns the camera by half the steering; for example, a steering of 10 adds
        // 5 degrees.
        assertEquals(bearing + activity.steering * 2 / 4, activity.map.getCameraPosition().bearing, 1e-3);
    }

    private static void send(SensorManager sensors, Sensor sensor, float x, float y, float z) {
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
                .setValues(new float[] {x, y, z}).setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH)
                .setTimestamp(1).build());
    }

    private void assertMove(double metres, double heading) throws Exception {
        LatLng from = RunApp.nextMove(activity);
        LatLng to = activity.map.getCameraPosition().target;
        // The distance must be within 0.5 m and the heading within 1 degree, measured between the
        // camera targets before and after one move.
        assertEquals(metres, CalcDistance.getDistance(from, to), 0.5);
        assertEquals(heading, CalcDistance.getDegree(from, to), 1);
    }
}
