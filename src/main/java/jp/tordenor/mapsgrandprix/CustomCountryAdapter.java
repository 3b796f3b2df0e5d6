/*
 * Adapts a list of country items (name, flag drawable, numeric id) to a spinner, building both the
 * closed view and each drop-down row from the same row layout. Each call inflates a fresh view and
 * leaves any recycled convertView unused.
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

public class CustomCountryAdapter extends ArrayAdapter<String>
{
    private ArrayList<ListCountryItem> data;
	private LayoutInflater            inflater;
	ListCountryItem item = null;

	public CustomCountryAdapter(Context context,
                                int textViewResourceId,
                                ArrayList objects)
    {
		super(context, textViewResourceId, objects);
        // data keeps the list passed in, so items the caller adds to it after construction are the
        // ones the views read.
        data = objects;
		inflater = (LayoutInflater)getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent)
    {
		return getCustomView(position, convertView, parent);
	}

	@Override
    // カスタムビュー作成（＆消される時に再作成） 
	public View getView(int position, View convertView, ViewGroup parent)
    {
		View view = inflater.inflate(R.layout.spn_country_dropdown, parent, false);

        item = null;

        // The shared item field is overwritten on each call, so it holds only the last row bound.
        item = data.get(position);

        TextView txt    = (TextView)view.findViewById(R.id.txt_name);
        ImageView img    = (ImageView)view.findViewById(R.id.img_flag);
        TextView id = (TextView)view.findViewById(R.id.txt_country_id);

        txt.setText(item.getName());
        img.setImageDrawable(item.getImgDrawable());
        id.setText(Integer.toString(item.getId()));

        return view;
	}

	/**
	 * Binds the same three fields as getView but reads each one straight from data, leaving the
	 * shared item field untouched.
	 */
	private View getCustomView(int position, View convertView, ViewGroup parent)
    {
		View spinner = inflater.inflate(R.layout.spn_country_dropdown, parent, false);

        TextView txtName = (TextView)spinner.findViewById(R.id.txt_name);
        txtName.setText(data.get(position).getName());

        ImageView img    = (ImageView)spinner.findViewById(R.id.img_flag);
        img.setImageDrawable(data.get(position).getImgDrawable());

        TextView txtId = (TextView)spinner.findViewById(R.id.txt_country_id);
        txtId.setText(Integer.toString(data.get(position).getId()));

		return spinner;
	}
}
