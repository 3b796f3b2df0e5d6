/*
 * Robolectric test of the settings screen and its effect on the next drive. It checks the
 * preference summaries before and after a change, and that recreating the screen starts nothing.
 * It then checks that back finishes the screen and starts the main screen, and that the new main
 * screen uses acceleration weight 3 and the 10 s limit.
 */
package jp.tordenor.mapsgrandprix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Test
    public void changedSettingsShowInTheSummariesAndTheNextDriveUsesThem() throws Exception {
        MapsGrandPrixActivity main = RunApp.start(1).get();
        main.toolbar.getMenu().performIdentifierAction(R.id.menu_preference, 0);
        ActivityController<Settings> settings =
                Robolectric.buildActivity(Settings.class, shadowOf(main).getNextStartedActivity()).setup();
        Settings.SettingFragment fragment = (Settings.SettingFragment) settings.get().getFragmentManager()
                .findFragmentById(R.id.content_frame);
        // The summaries show entry names such as Normal, not the stored values.
        assertEquals("Normal", fragment.lstAccel.getSummary());
        assertEquals("30 sec", fragment.edtTimeLimit.getSummary());
        fragment.lstAccel.setValue("3");
        fragment.edtTimeLimit.setText("10");
        assertEquals("High", fragment.lstAccel.getSummary());
        assertEquals("10 sec", fragment.edtTimeLimit.getSummary());
        // A rotation builds the screen again and starts nothing.
        settings.recreate();
        assertNull(shadowOf(settings.get()).getNextStartedActivity());

        // Back starts the main screen again, which now drives for 10 s: 20 moves.
        for (int i = 0; i < settings.get().toolbar.getChildCount(); i++)
            if (settings.get().toolbar.getChildAt(i) instanceof ImageButton)
                settings.get().toolbar.getChildAt(i).performClick();
        assertTrue(settings.get().isFinishing());
        settings.pause().stop().destroy();
        // The intent to the main screen must already be queued by the time the screen is
        // destroyed.
        Intent intent = shadowOf(settings.get()).getNextStartedActivity();
        assertEquals(MapsGrandPrixActivity.class.getName(), intent.getComponent().getClassName());
        final MapsGrandPrixActivity next =
                Robolectric.buildActivity(MapsGrandPrixActivity.class, intent).setup().get();
        RunApp.untilGrid(next, 34.843100, 136.540800);
        // The accel value "3" arrives as weight 3 on the static car.
        assertEquals(3, MapsGrandPrixActivity.car.getWeightAccel());
        MapsGrandPrixActivity.car.setVelocity(100);
        // The log is cleared just before play, so only this drive's animateCamera calls are
        // counted.
        ShadowLog.clear();
        next.btnPlay.performClick();
        RunApp.nextDialog(null);
        int moves = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GoogleMap"))
            if (item.msg.startsWith("animateCamera"))
                moves++;
        // 10 s at one move per 500 ms gives 20 moves before the continue dialog shows.
        assertEquals(20, moves);
    }
}
