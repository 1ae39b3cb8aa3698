/*
 * Feeds a pinned-header sectioned list of devices grouped by brand. Each WhiteModel is a section
 * whose header shows brand_name, and its devices list supplies the rows, showing device type, OS
 * version and NFC position. A section's remark appears only under its last device. Item and header
 * views cache their children in ConHolder and OutHold objects kept in each view's tag.
 */
package com.pelledex.hft.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelledex.hft.R;
import com.pelledex.hft.entity.WhiteInnerModel;
import com.pelledex.hft.entity.WhiteModel;

import java.util.List;

import za.co.immedia.pinnedheaderlistview.SectionedBaseAdapter;

public class WhiteListAdapter extends SectionedBaseAdapter {

	private List<WhiteModel> list;
	private Context context;

	public WhiteListAdapter(List<WhiteModel> list, Context context) {
		this.list = list;
		this.context = context;
	}

	@Override
	public int getCountForSection(int section) {
		// The row count of a section is the size of that section's devices list.
		return list.get(section).devices.size();
	}

	@Override
	public Object getItem(int section, int position) {
		return list.get(section).devices.get(position);
	}

	@Override
	public long getItemId(int section, int position) {
		// All items report id 0.
		return 0;
	}

	@Override
	public int getSectionCount() {
		return list.size();
	}

	@SuppressLint("InflateParams")
	@Override
	public View getItemView(int section, int position, View convertView,
			ViewGroup parent) {
		ConHolder holder;
		if (convertView == null) {
			holder = new ConHolder();
			// Item rows are inflated with the parent's context, while headers use the stored
			// context.
			LayoutInflater inflator = (LayoutInflater) parent.getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = (LinearLayout) inflator.inflate(
					R.layout.ada_white_content_lay, null);
			holder.white_phone_name_tex = (TextView) convertView
					.findViewById(R.id.white_phone_name_tex);
			holder.white_phone_ver_tex = (TextView) convertView
					.findViewById(R.id.white_phone_ver_tex);
			holder.white_phone_desc_tex = (TextView) convertView
					.findViewById(R.id.white_phone_desc_tex);
			holder.white_position_tex = (TextView) convertView
					.findViewById(R.id.white_position_tex);
			convertView.setTag(holder);
		} else {
			holder = (ConHolder) convertView.getTag();
		}
		// Binds only when the section and position fall inside the data and devices is non-null;
		// otherwise the view is returned as it is.
		if (list.size()>section&&list .get(section).devices!=null&&list .get(section).devices.size()>position) {
			WhiteInnerModel innerModel=list.get(section).devices.get(position);
			if (innerModel!=null) {
				holder.white_phone_name_tex.setText(innerModel.device_type);
				// A $ in the stored text marks a line break, so a$b shows as two lines; null or
				// empty values are set unchanged.
				String con=innerModel.nfc_position;
				if (!TextUtils.isEmpty(con)) {
					con=con.replace("$", "\n");
				}
				holder.white_position_tex.setText(con);
				String vv=innerModel.os_version;
				if (!TextUtils.isEmpty(vv)) {
					vv=vv.replace("$", "\n");
				}
				holder.white_phone_ver_tex.setText(vv);
			}
			// The remark shows only on the last row of a section and only when it is non-empty;
			// with 3 devices, position 2 carries it. Every other row hides the text view, since
			// rows are reused across positions.
			if (position==list .get(section).devices.size()-1&&!TextUtils.isEmpty(list.get(section).remark)) {
				holder.white_phone_desc_tex.setVisibility(View.VISIBLE);
				holder.white_phone_desc_tex.setText(list.get(section).remark);
			}else{
				holder.white_phone_desc_tex.setVisibility(View.GONE);
			}
		}

		return convertView;
	}

	@Override
	public View getSectionHeaderView(int section, View convertView,
			ViewGroup parent) {
		OutHold outHold;
		if (convertView == null) {
			outHold = new OutHold();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.ada_white_header_lay, null);
			outHold.white_header_name_tex = (TextView) convertView
					.findViewById(R.id.white_header_name_tex);
			convertView.setTag(outHold);
		} else {
			outHold = (OutHold) convertView.getTag();
		}

		// Header text is set only when the section index is in range.
		if (list.size() > section) {
			WhiteModel model = list.get(section);
			outHold.white_header_name_tex.setText(model.brand_name);
		}
		return convertView;
	}

	/**
	 * Caches the header's name view after inflation.
	 */
	private class OutHold {
		TextView white_header_name_tex;
	}

	/**
	 * Caches the four text views of a device row after inflation.
	 */
	private class ConHolder {
		TextView white_phone_name_tex, white_phone_ver_tex, white_phone_desc_tex, white_position_tex;
	}

}
