package jp.tordenor.mapsgrandprix;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start under Robolectric, its host here: `mvn -B test -Dtest=StartApp` (optionally
 * -Dcircuit=N) opens the launcher activity with the circuit server running and prints what its
 * screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        MapsGrandPrixActivity activity = RunApp.start(Integer.getInteger("circuit", 1)).get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("title: " + activity.toolbarTitle.getText());
        if (dialog != null)
            System.out.println("dialog: " + shadowOf(dialog).getTitle() + " - " + shadowOf(dialog).getMessage());
        System.out.println("speed: " + activity.txtVelocity.getText());
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
    }
}
