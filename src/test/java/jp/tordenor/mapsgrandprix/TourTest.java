/*
 * Tests for KML tours: a drive saved as a tour file, the menu that lists saved tours and hands one
 * to a viewer, and the KmlFileUtil calls that build the tour text. KmlFileUtil keeps its text in
 * the static kmlData, which is shared across instances and tests, so the helpers reset it before
 * reading it back. Saved files are parsed with a namespace-aware DOM because durations sit in the
 * gx namespace.
 */
package jp.tordenor.mapsgrandprix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.nio.file.Files;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

@RunWith(RobolectricTestRunner.class)
public class TourTest {
    static final String GX = "http://www.google.com/kml/ext/2.2";
    /**
     * The folder in external storage that tours are saved to and listed from.
     */
    final File kmlz = new File(Environment.getExternalStorageDirectory(), "kmlz");

    @Test
    public void aDriveIsSavedAsAKmlTour() throws Exception {
        // The time limit is stored as a string before the activity starts, so that the start reads
        // it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("timelimit", "2").commit();
        MapsGrandPrixActivity activity = RunApp.start(1).get();
        activity.btnPlay.performClick();
        MapsGrandPrixActivity.car.setVelocity(100);
        // Answering the dialog that follows with its negative button leads to the save toast
        // awaited next.
        RunApp.answer(RunApp.nextDialog(null), AlertDialog.BUTTON_NEGATIVE);
        RunApp.until(() -> "The tour was saved in the kmlz folder".equals(ShadowToast.getTextOfLatestToast()));

        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        NodeList flyTos = factory.newDocumentBuilder().parse(new File(kmlz, "SuzukaCircuit.kml"))
                .getElementsByTagNameNS(GX, "FlyTo");
        // The overview, the grid, then one entry a move, each further along the heading (south-west).
        assertEquals("5.0", text(flyTos, 0, "duration"));
        assertEquals("10.0", text(flyTos, 1, "duration"));
        // Besides the overview and the grid, at least two moves must be recorded, so the loop
        // compares two or more steps.
        assertTrue(flyTos.getLength() >= 4);
        for (int i = 2; i < flyTos.getLength(); i++) {
            assertEquals("0.5", text(flyTos, i, "duration"));
            // Each move lies south of the entry before it; at i = 2 that entry is the grid.
            assertTrue(Double.parseDouble(text(flyTos, i, "latitude")) < Double.parseDouble(text(flyTos, i - 1, "latitude")));
        }
    }

    @Test
    public void playTourListsTheSavedToursAndSendsThePickedOne() throws Exception {
        MapsGrandPrixActivity activity = RunApp.start(1).get();
        activity.toolbar.getMenu().performIdentifierAction(R.id.menu_play_tour, 0);
        // With no kmlz folder yet, the menu shows this toast.
        assertEquals("No KML file", ShadowToast.getTextOfLatestToast());

        kmlz.mkdirs();
        // Any content will do here, since the test checks just the listed name.
        Files.write(new File(kmlz, "SuzukaCircuit.kml").toPath(), "<kml/>".getBytes());
        activity.toolbar.getMenu().performIdentifierAction(R.id.menu_play_tour, 0);
        AlertDialog dialog = RunApp.nextDialog(null);
        ListView list = (ListView) shadowOf(dialog).getView();
        assertEquals("SuzukaCircuit.kml", list.getAdapter().getItem(0));
        list.performItemClick(null, 0, 0);
        assertFalse(dialog.isShowing());
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("file://" + kmlz.getPath() + "/SuzukaCircuit.kml", intent.getDataString());
    }

    @Test
    public void flyToSkipsZeroDurationsAndWrapsTheHeadingOnce() {
        Context context = RuntimeEnvironment.getApplication();
        KmlFileUtil kml = new KmlFileUtil(context, "tour");
        assertEquals("", KmlFileUtil.kmlData);
        // A duration of 0 adds nothing to kmlData.
        kml.kmlAddFlyTo(0, new LatLng(35, 139), 10, 1, 90, false);
        assertEquals("", KmlFileUtil.kmlData);
        // A heading is wrapped by at most one 360: 370 gives 10, -10 gives 350, 360 stays 360, and
        // 800 gives 440, not 80.
        assertEquals("10.0", heading(kml, 370));
        assertEquals("350.0", heading(kml, -10));
        assertEquals("360.0", heading(kml, 360));
        assertEquals("440.0", heading(kml, 800));
    }

    @Test
    public void addDataAppendsThePendingEntriesAndClearsThem() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        KmlFileUtil kml = new KmlFileUtil(context, "tour");
        kml.kmlAddWait(3);
        // The first addData moves the pending wait out of kmlData into tmp.txt. The second appends
        // to the same file, so both waits end it in order, after the header and the tour name
        // built from "tour".
        kml.addData();
        assertEquals("", KmlFileUtil.kmlData);
        kml.kmlAddWait(2);
        kml.addData();
        String saved = new String(Files.readAllBytes(new File(context.getFilesDir(), "tmp.txt").toPath()), "UTF-8");
        assertTrue(saved.startsWith(context.getString(R.string.kml_header) + "<gx:Tour><name>tour.kml</name>"));
        assertTrue(saved.endsWith("<gx:Wait><gx:duration>3.0</gx:duration></gx:Wait>\n"
                + "<gx:Wait><gx:duration>2.0</gx:duration></gx:Wait>\n"));
    }

    @Test
    public void aTourThatCannotBeWrittenIsNotReportedAsSaved() {
        // A directory in the place of tour.kml makes the write fail, and copyKmlFile must then
        // return false.
        new File(kmlz, "tour.kml").mkdirs();
        assertFalse(new KmlFileUtil(RuntimeEnvironment.getApplication(), "tour").copyKmlFile());
    }

    private static String heading(KmlFileUtil kml, double dir) {
        // kmlData is static, so it is cleared to leave exactly one entry for the regex, which uses
        // (?s) to match across newlines.
        KmlFileUtil.kmlData = "";
        kml.kmlAddFlyTo(1, new LatLng(35, 139), dir, 1, 90, false);
        return KmlFileUtil.kmlData.replaceAll("(?s).*<heading>(.*)</heading>.*", "$1");
    }

    private static String text(NodeList flyTos, int i, String tag) {
        Element flyTo = (Element) flyTos.item(i);
        // Durations are looked up in the gx namespace and other tags in any namespace; the first
        // match is taken.
        NodeList found = flyTo.getElementsByTagNameNS(tag.equals("duration") ? GX : "*", tag);
        return found.item(0).getTextContent();
    }
}
