/*
 * Shows a list of AnsData question-and-answer pairs, one row each, with the answer placed in a
 * JustifyTextView. Row views are inflated once and cached in a ViewHold kept in the row's tag,
 * then rebound on every getView call.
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

public class QuestionAdapter extends BaseAdapter {
	ArrayList<AnsData> sList = new ArrayList<AnsData>();
	Context mContext;

	public QuestionAdapter(Context mContext, ArrayList<AnsData> sList) {
		super();
		this.mContext = mContext;
		this.sList = sList;
	}

	@Override
	public int getCount() {
		return sList.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns null for an index past the end instead of throwing.
		return sList.size() > position ? sList.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHold vh;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.item_question_listview, null);
			vh = new ViewHold();
			vh.item_question_txt = (TextView) convertView
					.findViewById(R.id.item_question_txt);
			vh.item_answer_txt = (JustifyTextView) convertView
					.findViewById(R.id.item_answer_txt);
			convertView.setTag(vh);
		} else {
			vh = (ViewHold) convertView.getTag();
		}

		// Binds only when the index is in range and the entry is non-null; a null entry leaves the
		// row's texts as they were.
		if (sList.size() > position) {
			if (sList.get(position)!=null) {
				vh.item_question_txt.setText(sList.get(position).question);
				String answer=sList.get(position).answer;
				vh.item_answer_txt.setText(answer);
			}
		}
		return convertView;
	}

	/**
	 * Caches the question and answer views of a row after inflation.
	 */
	class ViewHold {
		TextView item_question_txt;
		JustifyTextView item_answer_txt;
	}

}
