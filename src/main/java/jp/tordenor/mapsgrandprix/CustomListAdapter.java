/*
 * Fills a ListView with ListItem rows: for each position it inflates the grandprix_row layout and
 * sets its flag, grand prix name and circuit name from the item at that position in the list given
 * to the constructor.
 */
package jp.tordenor.mapsgrandprix;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Shows ListItem rows: the flag, the grand prix name and the circuit name.
 */
public class CustomListAdapter extends ArrayAdapter<ListItem>
{
	private ArrayList<ListItem> data;
	private LayoutInflater      inflater;

	public CustomListAdapter(Context context,
                             int textViewResourceId,
                             ArrayList<ListItem> objects)
    {
		super(context, textViewResourceId, objects);
        // getView reads items from this list by position, so it must be the same list that was
        // handed to super.
        data = objects;
		inflater = (LayoutInflater)getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
    {
		// attachToRoot is false because the ListView adds the returned row itself.
		View view = inflater.inflate(R.layout.grandprix_row, parent, false);

        ListItem item = data.get(position);

        ImageView img = (ImageView)view.findViewById(R.id.img_flag);
        TextView txtGrandPrix = (TextView)view.findViewById(R.id.txt_grandprix);
        TextView txtCircuit = (TextView)view.findViewById(R.id.txt_circuit);

        img.setImageDrawable(item.getImgRes());
        txtGrandPrix.setText(item.getGrandPrix());
        txtCircuit.setText(item.getCircuit());

        return view;
	}
}
