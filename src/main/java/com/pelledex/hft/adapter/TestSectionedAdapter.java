/*
 * Feeds a pinned-header sectioned list. Each WebData entry is a section whose header shows
 * merchant_name and an optional business scope, and its websites list supplies the rows, each
 * showing a site name and address. The base class calls getSectionCount and getCountForSection to
 * map its flat positions onto section and position pairs, then asks for header or item views.
 */
package com.pelledex.hft.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelledex.hft.R;
import com.pelledex.hft.entity.WebData;

import java.util.ArrayList;

import za.co.immedia.pinnedheaderlistview.SectionedBaseAdapter;

public class TestSectionedAdapter extends SectionedBaseAdapter {
	ArrayList<WebData> wlist = new ArrayList<WebData>();

	public TestSectionedAdapter(ArrayList<WebData> wlist) {
		this.wlist = wlist;
	}

	@Override
	public Object getItem(int section, int position) {
		return wlist.get(section).websites.get(position);
	}

	@Override
	public long getItemId(int section, int position) {
		// Every item reports id 0, so ids cannot tell rows apart.
		return 0;
	}

	@Override
	public int getSectionCount() {
		return wlist.size();
	}

	@Override
	public int getCountForSection(int section) {
		return wlist.get(section).websites.size();
	}

	@Override
	public View getItemView(int section, int position, View convertView,
			ViewGroup parent) {
		LinearLayout layout = null;
		// No holder is used here; the text views are looked up with findViewById on every bind,
		// whether the row is new or recycled.
		if (convertView == null) {
			LayoutInflater inflator = (LayoutInflater) parent.getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			layout = (LinearLayout) inflator.inflate(R.layout.list_item, null);
		} else {
			layout = (LinearLayout) convertView;
		}
		((TextView) layout.findViewById(R.id.textItem))
				.setText(wlist.get(section).websites.get(position).site_name);
		((TextView) layout.findViewById(R.id.textItem2))
				.setText(wlist.get(section).websites.get(position).site_address);
		// Hides the divider under the last row of each section and shows it elsewhere; with 3
		// websites, only position 2 has no line.
		if (position == (wlist.get(section).websites.size() - 1)) {
			layout.findViewById(R.id.item_line).setVisibility(View.GONE);
		} else {
			layout.findViewById(R.id.item_line).setVisibility(View.VISIBLE);
		}
		return layout;
	}

	@Override
	public View getSectionHeaderView(int section, View convertView,
			ViewGroup parent) {
		LinearLayout layout = null;
		if (convertView == null) {
			LayoutInflater inflator = (LayoutInflater) parent.getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			layout = (LinearLayout) inflator
					.inflate(R.layout.header_item, null);
		} else {
			layout = (LinearLayout) convertView;
		}
		((TextView) layout.findViewById(R.id.textItem)).setText(wlist.get(
				section).merchant_name);
		// The scope block appears only for a non-empty business_scope; null and "" both hide it,
		// and the else branch resets recycled headers.
		if (!TextUtils.isEmpty(wlist.get(section).business_scope)) {
			((LinearLayout) layout.findViewById(R.id.header_scope_layout))
					.setVisibility(View.VISIBLE);
			((TextView) layout.findViewById(R.id.header_scope_txt))
					.setText(wlist.get(section).business_scope);
		} else {
			((LinearLayout) layout.findViewById(R.id.header_scope_layout))
					.setVisibility(View.GONE);
		}

		return layout;
	}
}
