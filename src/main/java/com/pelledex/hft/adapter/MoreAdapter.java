/*
 * Backs the "more" menu list with two parallel arrays: row i shows the image resource
 * imageArray[i] beside the label nameArray[i]. The row count comes from nameArray, so imageArray
 * needs at least as many entries. getView reuses inflated more_list_item rows through a MoreHold
 * tag.
 */
package com.pelledex.hft.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelledex.hft.R;

/**
 * 类名称：MoreAdapter
 * 类描述：更多--适配器
 */
public class MoreAdapter extends BaseAdapter {
	Context mContext;
	int[] imageArray = null;
	String[] nameArray = null;

	public MoreAdapter(Context mContext, int[] imageArray, String[] nameArray) {
		this.mContext = mContext;
		this.imageArray = imageArray;
		this.nameArray = nameArray;
	}

	@Override
	public int getCount() {
		return nameArray.length;
	}

	@Override
	public Object getItem(int position) {
		// Returns the label string for the position, or null past the end of nameArray.
		return nameArray.length > position ? nameArray[position] : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MoreHold hold =null;
		if (convertView == null) {
			hold = new MoreHold();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.more_list_item, null);
			hold.more_image =(ImageView) convertView.findViewById(R.id.more_image);
			hold.more_message =(TextView) convertView.findViewById(R.id.more_message);
			convertView.setTag(hold);
		}else{
			hold =(MoreHold)convertView.getTag();
		}
		// Both views are set on every call, so a recycled row never keeps a previous row's icon or
		// label.
		hold.more_image.setImageResource(imageArray[position]);
		hold.more_message.setText(nameArray[position]);
				
		return convertView;
	}
	
	
	class MoreHold{
		ImageView more_image;
		TextView more_message;
	}

}
