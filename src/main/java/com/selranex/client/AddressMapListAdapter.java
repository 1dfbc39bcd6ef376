/*
 * Supplies the address result list's rows from a list of string maps, choosing each row's layout
 * by its "type" value. Type "1" inflates the bold map-picker row with no text set. Type "2"
 * inflates a row filled with its "title" and "description". Row positions follow the order of the
 * list given to the constructor, and Address keeps its place-ID list in that same order.
 */
package com.selranex.client;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

@SuppressWarnings("all")
public class AddressMapListAdapter extends BaseAdapter {

	Context context;
	List<Map<String,String>> data;
	private LayoutInflater inflater = null;

	public AddressMapListAdapter(Context context, List<Map<String,String>> data) {
		this.context = context;
		this.data = data;
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		// Rows are filled only when freshly inflated. A recycled view is returned unchanged only
		// when it was made for this same row.
		if (convertView == null || convertView.getTag() != data.get(position)) {
			switch (data.get(position).get("type")) {
				case "1":
					vi = inflater.inflate(R.layout.item_address_map_list_item_bold, null);
					break;

				case "2":
					vi = inflater.inflate(R.layout.item_address_map_list_item, null);
					((TextView) vi.findViewById(R.id.title)).setText(data.get(position).get("title"));
					((TextView) vi.findViewById(R.id.description)).setText(data.get(position).get("description"));
					break;
			}
			// The tag is the row's map object itself, which the identity check above compares
			// against.
			vi.setTag(data.get(position));
		}
		return vi;
	}
}
