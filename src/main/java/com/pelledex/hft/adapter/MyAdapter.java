/*
 * Fills a list with city names from CityData entries, one item_frag_selete_lay row per city, and
 * reuses rows through a SeleHold tag. The nested MyAdapterView builds a horizontal row in code
 * from a single 200-pixel-wide TextView rather than inflating a layout.
 */
package com.pelledex.hft.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelledex.hft.R;
import com.pelledex.hft.entity.CityData;

import java.util.List;

public class MyAdapter extends BaseAdapter {
	// 声明变量
	private Context context;
	private List<CityData> myList;

	// 构造方法
	public MyAdapter(Context context, List<CityData> myList) {
		this.context = context;
		this.myList = myList;
	}

	@Override
	public int getCount() {
		return myList.size();
	}

	@Override
	public Object getItem(int position) {
		// There is no bounds check, so an out-of-range position throws the list's
		// IndexOutOfBoundsException.
		return myList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Inflating with a null parent is what the InflateParams lint check flags, so the check is
	 * suppressed; with no parent, the layout params of the row's XML root are not applied.
	 */
	@SuppressLint("InflateParams")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		SeleHold hold = null;
		if (convertView == null) {
			hold = new SeleHold();
			convertView = LayoutInflater.from(context).inflate(R.layout.item_frag_selete_lay, null);
			hold.item_content_tex = (TextView) convertView.findViewById(R.id.item_content_tex);
			convertView.setTag(hold);
		} else {
			hold = (SeleHold) convertView.getTag();
		}
		// Appending "" turns the value into a String whatever its type; a null name shows as the
		// text null.
		hold.item_content_tex.setText(myList.get(position).city_name + "");

		return convertView;
	}

	class MyAdapterView extends LinearLayout {
		/** Log.*/
		public static final String LOG_TAG = "MyAdapterView";

		public MyAdapterView(Context context, String myListItem) {
			super(context);

			/* First take the container-layout and give it a horizontal orientation */
			setOrientation(LinearLayout.HORIZONTAL);

			// The width is a fixed 200 pixels, not dp, and the 1-pixel margins space the cell from
			// its neighbours.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(200, LayoutParams.WRAP_CONTENT);
			params.setMargins(1, 1, 1, 1);
			TextView name = new TextView(context);
			name.setText(myListItem);
			// this is the actual "cell" view to be displayed in the row
			addView(name, params);// first column

			LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(200, LayoutParams.WRAP_CONTENT);
			params1.setMargins(1, 1, 1, 1);
		}
	}

	class SeleHold {
		TextView item_content_tex;
	}
}
