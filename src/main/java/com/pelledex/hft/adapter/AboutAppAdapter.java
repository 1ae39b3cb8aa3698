/*
 * Feeds a ListView with question-and-answer rows from a list of AnsData, one row per entry, with
 * the question in a plain TextView and the answer in a JustifyTextView. getView inflates
 * item_question_listview only when no view is given to recycle, caches its two text views in a
 * ViewHold tag, and reuses them on later calls. The adapter keeps the caller's list object, so
 * changes made to it show once the caller notifies the adapter.
 */
package com.pelledex.hft.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelledex.hft.R;
import com.pelledex.hft.entity.AnsData;
import com.pelledex.hft.view.JustifyTextView;

import java.util.ArrayList;

public class AboutAppAdapter extends BaseAdapter {

	Context mContext;
	ArrayList<AnsData> sList = new ArrayList<AnsData>();

	public AboutAppAdapter(Context mContext, ArrayList<AnsData> sList) {
		this.mContext = mContext;
		this.sList = sList;
	}

	@Override
	public int getCount() {
		return sList.size();
	}

	@Override
	public Object getItem(int position) {
		// Positions past the end yield null instead of throwing.
		return sList.size() > position ? sList.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHold viewHold = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_question_listview, null);
			viewHold = new ViewHold();
			viewHold.item_question_txt = (TextView) convertView.findViewById(R.id.item_question_txt);
			viewHold.item_answer_txt = (JustifyTextView) convertView.findViewById(R.id.item_answer_txt);
			convertView.setTag(viewHold);
		} else {
			viewHold = (ViewHold) convertView.getTag();
		}
		// An out-of-range position leaves a recycled row showing the texts of whatever entry it
		// last displayed.
		if (sList.size() > position) {
			AnsData ansData = sList.get(position);
			viewHold.item_question_txt.setText(ansData.question);
			viewHold.item_answer_txt.setText(ansData.answer);
		}
		return convertView;
	}

	class ViewHold {
		TextView item_question_txt;
		JustifyTextView item_answer_txt;
	}

}
