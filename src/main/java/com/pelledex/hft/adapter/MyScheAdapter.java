/*
 * Shows a vertical list of drawable images, one per resource id in the list, each sized to the
 * full screen width with a height in a 1080:1510 ratio. The size is worked out once in the
 * constructor from the default display. It is applied to each ImageView when its row is first
 * inflated, so recycled rows keep that size.
 */
package com.pelledex.hft.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.pelledex.hft.R;
import com.lidroid.xutils.BitmapUtils;

import java.util.List;

/**
 * 类名称：MyScheAdapter
 */
public class MyScheAdapter extends BaseAdapter {

	private Context context;
    private List<Integer> list;
    private BitmapUtils bitmapUtils;
    private int width, height;
    
    public MyScheAdapter(Context context, List<Integer> list) {
		this.context = context;
		this.list = list;
        bitmapUtils = new BitmapUtils(context);
		
        // 图片按屏幕宽度以1080:1510的比例缩放
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        width = wm.getDefaultDisplay().getWidth();
        // The multiplication comes before the division to keep precision; e.g. a 720-pixel-wide
        // screen gives 1510*720/1080 = 1006.67, floored to 1006 pixels high.
        height = (1510*width)/1080;
	}
	
	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.size()>position? list.get(position):null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		ScheHolder holder = null;
		if(convertView==null){
			convertView = LayoutInflater.from(context).inflate(R.layout.ada_sche_lay, null);
			holder = new ScheHolder();
			holder.ada_sche_img =(ImageView)convertView.findViewById(R.id.ada_sche_img);

            // The cast requires the image's parent in ada_sche_lay to be a LinearLayout; the
            // params object is changed in place and takes effect when the view is laid out.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)holder.ada_sche_img.getLayoutParams();
            params.width = width; //param的宽
            params.height = height;
            convertView.setTag(holder);
			
		}else
	           holder = (ScheHolder) convertView.getTag();
		
		// Each list value is used as a drawable resource id.
		holder.ada_sche_img.setImageResource(list.get(position));
		
        return convertView;
	}

	class ScheHolder{
		ImageView ada_sche_img;
	}

}
