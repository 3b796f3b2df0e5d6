/*
 * Robolectric test of circuit selection. The main screen's menu yields the intent, the selection
 * screen is built from it, and the chosen circuit must be the one the resumed main screen loads.
 * The country spinner filters the circuit list, and when the screen opens again it is preselected
 * from the stored circuit.
 */
package jp.tordenor.mapsgrandprix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SelectCircuitTest {
    @Test
    public void aCircuitPickedByCountryIsTheOneTheMainScreenLoads() throws Exception {
        ActivityController<MapsGrandPrixActivity> main = RunApp.start(1);
        main.get().toolbar.getMenu().performIdentifierAction(R.id.menu_select_circuit, 0);
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        // Paused here, so the later resume loads the newly stored circuit.
        main.pause();
        // Leaving the screen for a moment closes its database, and the return opens it again.
        SelectCircuit select = Robolectric.buildActivity(SelectCircuit.class, intent).setup().pause().resume().get();
        Spinner countries = (Spinner) select.findViewById(R.id.spn_country);

        // The countries by name after the blank entry: Japan is the 7th, Italy the 6th.
        countries.setSelection(7);
        // idle(0) runs the spinner's selection callback, which arrives through the main looper,
        // before the list is read.
        RunApp.idle(0);
        assertEquals("Fuji Speedway, Suzuka Circuit, Twin Ring Motegi", names(select.lstCircuit.getAdapter()));
        countries.setSelection(0);
        RunApp.idle(0);
        // Position 0 is the blank entry and shows all 14 circuits.
        assertEquals(14, select.lstCircuit.getAdapter().getCount());
        countries.setSelection(6);
        RunApp.idle(0);
        assertEquals("Autodromo Enzo e Dino Ferrari, Autodromo Nazionale Monza", names(select.lstCircuit.getAdapter()));
        // Position 1 in the Italian list is Monza, whose grid and title are checked after resume.
        select.lstCircuit.performItemClick(null, 1, 1);
        assertTrue(select.isFinishing());

        main.resume();
        RunApp.untilGrid(main.get(), 45.615600, 9.281100);
        assertEquals("Autodromo Nazionale Monza ", main.get().toolbarTitle.getText().toString());
        select = Robolectric.buildActivity(SelectCircuit.class, intent).setup().get();
        // When reopened, the spinner starts on Monza's country at position 6.
        assertEquals(6, ((Spinner) select.findViewById(R.id.spn_country)).getSelectedItemPosition());
    }

    private static String names(ListAdapter adapter) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++)
            names.append(i == 0 ? "" : ", ").append(adapter.getItem(i));
        return names.toString();
    }
}
