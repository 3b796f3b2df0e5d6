/*
 * Shows the game's settings screen: the activity puts a preference fragment into its layout, sets
 * up a toolbar whose back button closes the screen, and starts the main activity again when it is
 * destroyed. The fragment loads the preference definitions, shows each current choice as its
 * summary, and while resumed listens for changes so that only the summary of the changed key is
 * refreshed. List summaries set on a change come from one shared value-to-label table built from
 * two string arrays.
 */
package jp.tordenor.mapsgrandprix;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import java.util.HashMap;

public class Settings extends Activity {
    public static class SettingFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener{
        /**
         * References to the seven preferences, set once in onCreate and read again whenever a
         * change comes in.
         */
        ListPreference lstAccel;
        ListPreference lstBrake;
        ListPreference lstSteering;
        ListPreference lstEngineBrake;
        ListPreference lstZoom;
        EditTextPreference edtTimeLimit;
        EditTextPreference edtPlaySpeed;
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.settings);
            // Each key must match a key in the settings XML resource, or the cast or the following
            // setSummary fails; getEntry gives the label of the value stored now.
            lstAccel = (ListPreference)findPreference("accel"); 
            lstAccel.setSummary(lstAccel.getEntry()); 
            lstBrake = (ListPreference)findPreference("brake"); 
            lstBrake.setSummary(lstBrake.getEntry()); 
            lstSteering = (ListPreference)findPreference("steering"); 
            lstSteering.setSummary(lstSteering.getEntry()); 
            lstEngineBrake = (ListPreference)findPreference("enginebrake"); 
            lstEngineBrake.setSummary(lstEngineBrake.getEntry()); 
            lstZoom = (ListPreference)findPreference("zoom"); 
            lstZoom.setSummary(lstZoom.getEntry()); 
            edtTimeLimit = (EditTextPreference)findPreference("timelimit"); 
            // The time limit summary is its raw text followed by the unit string.
            edtTimeLimit.setSummary(edtTimeLimit.getText() + " " + getString(R.string.txt_time_unit));
            edtPlaySpeed = (EditTextPreference)findPreference("playspeed"); 
            edtPlaySpeed.setSummary(edtPlaySpeed.getText());
        }

        @Override
        public void onResume() {
            super.onResume();
            // Registered here and unregistered in onPause, so change callbacks arrive only while
            // the fragment is in front and are never delivered to a paused one.
            getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onPause() {
            super.onPause();
            getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // The label array is paired index by index with the value array, so the value array
            // must be at least as long as the label array or the loop overruns it.
            String[] name = getResources().getStringArray(R.array.arry_response);
            String[] value = getResources().getStringArray(R.array.arry_response_value);
            // Rebuilt on every change; it maps a stored value to its label, e.g. the value at
            // index 2 maps to the label at index 2.
            HashMap<String, String> m = new HashMap<String, String>();
            for(int i=0;i<name.length;i++){                
                m.put(value[i], name[i]);
            }
            // All five lists look up the same table; a value missing from it gives a null summary,
            // and keys not named here are ignored.
            if(key.equals("accel")) lstAccel.setSummary(m.get(lstAccel.getValue()));
            else if(key.equals("brake")) lstBrake.setSummary(m.get(lstBrake.getValue()));
            else if(key.equals("steering")) lstSteering.setSummary(m.get(lstSteering.getValue()));
            else if(key.equals("enginebrake")) lstEngineBrake.setSummary(m.get(lstEngineBrake.getValue()));
            else if(key.equals("zoom")) lstZoom.setSummary(m.get(lstZoom.getValue()));
            else if(key.equals("timelimit")) edtTimeLimit.setSummary(edtTimeLimit.getText() + " " + getString(R.string.txt_time_unit));
            else if(key.equals("playspeed")) edtPlaySpeed.setSummary(edtPlaySpeed.getText());
        }

    }

	Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);
        // replace swaps in a fresh fragment each time onCreate runs, including after a rotation.
        getFragmentManager().beginTransaction().replace(R.id.content_frame, new SettingFragment()).commit();
    	toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setNavigationIcon(R.drawable.ic_action_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener(){
        	@Override
        	public void onClick(View v){
        		finish();
        	}
        });
        TextView toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        toolbarTitle.setText(getString(R.string.preferences) + " ");
        // The title font is loaded from the app's assets on each creation; createFromAsset throws
        // if the file is absent.
        toolbarTitle.setTypeface(Typeface.createFromAsset(getAssets(),"Digiface.ttf"));

    }

    @Override
    protected void onResume() {
    	super.onResume();
    }
    @Override
    protected void onPause() {
    	super.onPause();
    }
    @Override
    protected void onDestroy() {
        // Each destruction of this screen, including the toolbar back button's finish(), starts the
        // main activity again, except one for a configuration change such as a rotation.
        Intent intent = new Intent(this, MapsGrandPrixActivity.class);  
        if (!isChangingConfigurations())
            startActivity(intent);
        super.onDestroy();
    }

}
