/*
 * Lets the user pick a circuit from a database: a country spinner filters a name-sorted circuit
 * list, and tapping a circuit saves its id and the spinner position to shared preferences and
 * closes the screen. onCreate opens the database, fills the spinner with a blank entry followed by
 * countries by name, restores the saved spinner position and loads circuits. The handle is closed
 * in onPause, reopened in onResume when closed, and closed before each finish.
 */
package jp.tordenor.mapsgrandprix;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class SelectCircuit extends FragmentActivity{

	HashMap<String, Integer> mapCountry;
	/**
	 * Maps circuit name to database id; every list load adds to it and nothing clears it, so a
	 * name loaded again points to its most recent id.
	 */
	HashMap<String, Integer> mapCircuit;
	private Spinner spnCountry;
    	Toolbar toolbar;

	ListView lstCircuit;
	private SQLiteDatabase db;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);
        
  		// 画面のセット
  		setContentView(R.layout.circuit);
  		mapCountry = new HashMap<String, Integer>();
  		mapCircuit = new HashMap<String, Integer>();

  		// Spinner の要素が変更された時の処理
  		spnCountry = (Spinner)findViewById(R.id.spn_country);
		spnCountry.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			
		
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				ListCountryItem item;
				
				// The selected view may not exist yet, so the row's item is read instead.
				item = (ListCountryItem)parent.getItemAtPosition(position);
				// The id comes from the row's item, not from position, because the
				// list is name-sorted and starts with a blank entry whose id is 0, meaning all
				// circuits.
				setCircuitList(item.getId());
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		
		// circuitのリスト
		lstCircuit = (ListView) findViewById(R.id.lst_circuit);
		lstCircuit.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
                // The tapped row's text is looked up by name to recover the circuit id; the
                // spinner position, not the country id, is saved, matching what readPrefs feeds to
                // setSelection.
                writePrefs(mapCircuit.get(lstCircuit.getItemAtPosition(position)), spnCountry.getSelectedItemPosition());
				db.close();
				finish();
			}

		});
		
		// ツールバー設定
		toolbar = (Toolbar) findViewById(R.id.toolbar);
        	toolbar.setNavigationIcon(R.drawable.ic_action_back);
        	toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
					db.close();
					finish();
                }
            });
		
		TextView toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
		String title = String.format("%s ", getString(R.string.txt_select_circuit));
		toolbarTitle.setText(title);
		Typeface typeface = Typeface.createFromAsset(getAssets(), "Digiface.ttf");
		toolbarTitle.setTypeface(typeface);
        
		// false skips copying the bundled database from assets, so the tables are read from the
		// file already at the database path.
		DatabaseHelper helper = new DatabaseHelper(SelectCircuit.this, false);
		db = helper.getReadableDatabase();
  		
  		
  		setSpnCountry();
  		setCircuitList(spnCountry.getSelectedItemPosition());
  		
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onPause closes the database, so a return to this screen opens it again.
        if (!db.isOpen())
            db = new DatabaseHelper(SelectCircuit.this, false).getReadableDatabase();
    }

    @Override
    protected void onPause() {
        super.onPause();
    	db.close();
    }
    
    /**
     * カントリーのスピナーに値をセットする
     */
    private void setSpnCountry() {
        TypedArray IDS = getApplicationContext().getResources().obtainTypedArray(R.array.flag_array);
    	
    	
    	mapCountry.clear();
        Cursor cursor  = db.rawQuery("select _id, name from country order by name", null);
        ArrayList<ListCountryItem> lst = new ArrayList<ListCountryItem>();
        CustomCountryAdapter adapter = new CustomCountryAdapter(this, R.layout.spn_country_layout, lst);
        adapter.setDropDownViewResource(R.layout.spn_country_dropdown);
        
        // moveToFirst returns false on an empty result, so the loop below then adds nothing after
        // the blank entry.
        boolean isEof = cursor.moveToFirst();

        // The first entry has id 0, no name and no flag; setCircuitList treats id 0 as all
        // circuits.
        ListCountryItem itm = new ListCountryItem();
        itm.setId(0);
        itm.setName(""); 
        itm.setImgDrawable(null);
        lst.add(itm);
        
        while(isEof) {
        	itm = new ListCountryItem();
        	itm.setId(cursor.getInt(0));
        	itm.setName(cursor.getString(1)); 
        	// Flags are indexed by country id minus one, so the country with _id 3 takes the third
        	// entry of flag_array.
        	itm.setImgDrawable(IDS.getDrawable(cursor.getInt(0) - 1));
        	lst.add(itm);

       		isEof = cursor.moveToNext();
        }    
        spnCountry.setAdapter(adapter);
        // Restores the position saved by writePrefs, defaulting to 0, the blank entry.
        spnCountry.setSelection(readPrefs());
        cursor.close();
        IDS.recycle();
    }
    
    /**
     * サーキットの名前をセットする
     * @param countryId 各国のID
     */
    private void setCircuitList(int countryId) {
        Cursor cursor;

    	// Country id 0 lists every circuit; any other id filters on country_id, both sorted by
    	// name.
    	if (countryId == 0) { 
	        cursor  = db.rawQuery("select _id, name from circuit order by name", null);

    	} else {
	        cursor  = db.rawQuery("select _id, name from circuit where country_id=" + countryId + " order by name", null);
    	}

        // A new adapter replaces the previous list each time, so rows from the old country
        // disappear while mapCircuit keeps their entries.
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);

        boolean isEof = cursor.moveToFirst();
        while(isEof) {
       		arrayAdapter.add(cursor.getString(1));
       		mapCircuit.put(cursor.getString(1), cursor.getInt(0));
       		isEof = cursor.moveToNext();
        }   
        lstCircuit.setAdapter(arrayAdapter);
        cursor.close();
    }

    
    /**
     * SharedPreferencesに保存されているデータを読み出す
     * 
     * @return 選択中の国のスピナー位置
     */
    private int readPrefs()
    {
        // 設定値のKey-Value型データを読み込む
        SharedPreferences settings = getSharedPreferences(getString(R.string.prefs_file), Context.MODE_PRIVATE);
        int country = 0;

        // 国の位置のKeyを指定。第２引数はデフォルト値
        country = settings.getInt("country_pos", 0);

        return country;
    }
    
    
    private void writePrefs(int circuit, int country) {
        SharedPreferences settings = getSharedPreferences(getString(R.string.prefs_file), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("circuit_id", circuit);
        editor.putInt("country_pos", country);
        // commit writes synchronously, before the click handler closes the database and finishes
        // the activity.
        editor.commit();

    }
}
