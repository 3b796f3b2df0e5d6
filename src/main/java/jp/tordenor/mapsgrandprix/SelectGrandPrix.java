/*
 * Shows every grand prix in the database, joined to its circuit and ordered by grand prix _id,
 * with each country's flag. The rows and circuitIds are filled in the same pass, so a tapped
 * position maps to its circuit id. That id is written to SharedPreferences as circuit_id, then the
 * database is closed and the screen finishes. The back icon closes the database and finishes
 * without writing anything. onCreate opens the database before setGrandPrixList, which needs it.
 */
package jp.tordenor.mapsgrandprix;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Lists the grand prix races in calendar order. It stores the chosen race's circuit in
 * SharedPreferences and then finishes.
 */
public class SelectGrandPrix extends FragmentActivity {

	/**
	 * Holds the circuit _id for each list row, in row order, parallel to the adapter's items.
	 */
	ArrayList<Integer> circuitIds;
	Toolbar toolbar;

	ListView lstGrandPrix;
	private SQLiteDatabase db;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

  		// 画面のセット
  		setContentView(R.layout.grandprix);
  		circuitIds = new ArrayList<Integer>();

		// grand prixのリスト
		lstGrandPrix = (ListView) findViewById(R.id.lst_grandprix);
		lstGrandPrix.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The preference is written before finish, so the main screen loads the new
				// circuit when it resumes, as SelectGrandPrixTest checks.
				writePrefs(circuitIds.get(position));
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
		toolbarTitle.setText(String.format("%s ", getString(R.string.txt_select_grandprix)));
		toolbarTitle.setTypeface(Typeface.createFromAsset(getAssets(), "Digiface.ttf"));

		DatabaseHelper helper = new DatabaseHelper(SelectGrandPrix.this, false);
		db = helper.getReadableDatabase();

		setGrandPrixList();
    }

    /**
     * グランプリの一覧をセットする
     */
    private void setGrandPrixList() {
        TypedArray IDS = getApplicationContext().getResources().obtainTypedArray(R.array.flag_array);
        // Columns: 0 is the grand prix name, 1 the circuit _id, 2 the circuit name and 3 the
        // country id. The inner join drops any grand prix without a matching circuit row.
        Cursor cursor = db.rawQuery("select g.name, c._id, c.name, c.country_id from grandprix g"
                + " join circuit c on c._id = g.circuit_id order by g._id", null);
        ArrayList<ListItem> lst = new ArrayList<ListItem>();

        // isEof is true while the cursor stands on a row, so an empty result leaves the list
        // empty.
        boolean isEof = cursor.moveToFirst();
        while(isEof) {
        	ListItem itm = new ListItem();
        	itm.setGrandPrix(cursor.getString(0));
        	itm.setCircuit(cursor.getString(2));
        	// flag_array is indexed by country _id - 1, as in SelectCircuit.
        	itm.setImg(IDS.getDrawable(cursor.getInt(3) - 1));
        	lst.add(itm);
        	circuitIds.add(cursor.getInt(1));

        	isEof = cursor.moveToNext();
        }
        lstGrandPrix.setAdapter(new CustomListAdapter(this, R.layout.grandprix_row, lst));
        cursor.close();
        // recycle is called only after every flag drawable has been read; the TypedArray must not
        // be used after it.
        IDS.recycle();
    }

    private void writePrefs(int circuit) {
        SharedPreferences settings = getSharedPreferences(getString(R.string.prefs_file), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("circuit_id", circuit);
        // commit writes synchronously, so the value is stored before finish runs.
        editor.commit();
    }
}
