/*
 * Robolectric test that SelectGrandPrix lists 11 races in _id order with their circuits. Tapping a
 * row stores its circuit, and the resumed main screen then moves to that circuit's grid and shows
 * its title.
 */
package jp.tordenor.mapsgrandprix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SelectGrandPrixTest {
    @Test
    public void theRacesShowInCalendarOrderAndAPickedRaceIsLoaded() throws Exception {
        ActivityController<MapsGrandPrixActivity> main = RunApp.start(1);
        main.get().toolbar.getMenu().performIdentifierAction(R.id.menu_select_grandprix, 0);
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        main.pause();
        SelectGrandPrix select = Robolectric.buildActivity(SelectGrandPrix.class, intent).setup().get();

        ListAdapter races = select.lstGrandPrix.getAdapter();
        assertEquals(11, races.getCount());
        assertRace(races, 0, "Australian Grand Prix", "Albert Park Circuit");
        assertRace(races, 1, "Japanese Grand Prix", "Suzuka Circuit");
        assertRace(races, 10, "Sao Paulo Grand Prix", "Autodromo Jose Carlos Pace");
        // The view argument is null, which works because the click listener reads only the
        // position; row 6 maps to Silverstone through circuitIds.
        select.lstGrandPrix.performItemClick(null, 6, 6);
        assertTrue(select.isFinishing());

        main.resume();
        RunApp.untilGrid(main.get(), 52.078600, -1.016900);
        assertEquals("Silverstone Circuit ", main.get().toolbarTitle.getText().toString());
    }

    private static void assertRace(ListAdapter races, int position, String grandPrix, String circuit) {
        // The adapter holds ListItem objects, so getItem is cast to read both names.
        ListItem race = (ListItem) races.getItem(position);
        assertEquals(grandPrix, race.getGrandPrix());
        assertEquals(circuit, race.getCircuit());
    }
}
