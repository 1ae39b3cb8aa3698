/*
 * Lists notices with a title and an optional picture, one new_notice_listview_item row per
 * NoticData, reused through a ViewHodler tag. A picture is handed to xUtils BitmapUtils by its
 * picture string, and BitmapUtils loads it and shows it in the row's ImageView. Entries without a
 * picture get a plain white fill instead.
 */
package com.pelledex.hft.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelledex.hft.R;
import com.pelledex.hft.entity.NoticData;
import com.lidroid.xutils.BitmapUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 类名称：NoticAdapter
 * 类描述：公告列表--适配器
 */
public class NoticAdapter extends BaseAdapter {

	Context context;
	List<NoticData> list = new ArrayList<NoticData>();
	LayoutInflater inflater;
	private BitmapUtils bitmapUtils;

	public NoticAdapter(Context mContext, List<NoticData> sList) {
		this.context = mContext;
		this.list = sList;
		inflater = LayoutInflater.from(mContext);
		bitmapUtils = new BitmapUtils(context);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns null for positions past the end and for null entries.
		return list.size() > position && list.get(position) != null ? list.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHodler hodler = null;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.new_notice_listview_item, null);
			hodler = new ViewHodler();
			hodler.tv =(TextView)convertView.findViewById(R.id.notice_newNotice_list_content);
			hodler.notice_img = (ImageView)convertView.findViewById(R.id.notice_img);
			convertView.setTag(hodler);
		}else{
			hodler = (ViewHodler)convertView.getTag();
		}
		
		// Null entries leave the recycled view's previous title and picture in place.
		if(list.size()>position && list.get(position)!=null){
			hodler.tv.setText(list.get(position).title);
			// The white fallback matters for recycled rows, because it replaces any picture the
			// view showed for an earlier notice.
			if(!TextUtils.isEmpty(list.get(position).picture)){
				bitmapUtils.display(hodler.notice_img, list.get(position).picture);
			}else{
				hodler.notice_img.setImageResource(R.color.white);
			}
		}
		
		return convertView;
	}
	
	class ViewHodler{
		TextView tv;
		ImageView notice_img;
	}

}
