/*
 * Shows a paging carousel of images with a row of dots at the bottom. loadData asks the callback
 * for one ImageView per entry and adds a matching dot for each. It then installs a pager adapter
 * over those views and starts a main-looper timer that moves to the next page every three seconds.
 * Swipes and timer moves both repaint the dots through showIndication. A click on a page passes
 * that page and its entry to the listener, if one is set.
 */
package com.pelledex.hft.entity;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * 轮播图：自动翻页，底部为页码指示，点击回调所点的图片信息
 */
public class ImageCycleView extends FrameLayout {
	private static final long CYCLE_MILLIS = 3000;

	public enum IndicationStyle {
		COLOR, IMAGE
	}

	public static class ImageInfo {
		public Object image;
		public Object text;
		public Object value;

		public ImageInfo(Object image, String text, Object value) {
			this.image = image;
			this.text = text;
			this.value = value;
		}
	}

	public interface OnPageClickListener {
		void onClick(View imageView, ImageInfo imageInfo);
	}

	public interface LoadImageCallBack {
		ImageView loadAndDisplay(ImageInfo imageInfo);
	}

	private final ViewPager pager;
	private final LinearLayout indication;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<View> pages = new ArrayList<View>();
	private IndicationStyle style = IndicationStyle.COLOR;
	/**
	 * ARGB colors in COLOR style; in IMAGE style these same fields hold drawable resource ids.
	 */
	private int unfocused = 0xff888888, focused = 0xffffffff;
	/**
	 * Scales the dot size; the default 1.0 gives 8 dp dots.
	 */
	private float ratio = 1.0f;
	private OnPageClickListener listener;

	private final Runnable cycle = new Runnable() {
		@Override
		public void run() {
			// With zero or one page nothing moves, but the task still reposts itself, so the timer
			// keeps running. The modulo wraps the last page to the first, e.g. with 3 pages item 2
			// goes to 0.
			if (pages.size() > 1)
				pager.setCurrentItem((pager.getCurrentItem() + 1) % pages.size());
			handler.postDelayed(this, CYCLE_MILLIS);
		}
	};

	public ImageCycleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		pager = new ViewPager(context);
		addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		indication = new LinearLayout(context);
		addView(indication, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
				Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				showIndication(position);
			}
		});
	}

	public void setIndicationStyle(IndicationStyle style, int unfocused, int focused, float ratio) {
		this.style = style;
		this.unfocused = unfocused;
		this.focused = focused;
		this.ratio = ratio;
		// Repaints the dots at once, but ratio only takes effect on the next loadData, since the
		// dot size is computed there.
		showIndication(pager.getCurrentItem());
	}

	public void setOnPageClickListener(OnPageClickListener listener) {
		this.listener = listener;
	}

	public void loadData(List<ImageInfo> list, LoadImageCallBack callBack) {
		pages.clear();
		indication.removeAllViews();
		// Dot side in pixels, e.g. 8 times density 2 times ratio 1.0 gives 16 px.
		int size = (int) (8 * getResources().getDisplayMetrics().density * ratio);
		for (final ImageInfo info : list) {
			final ImageView page = callBack.loadAndDisplay(info);
			page.setScaleType(ImageView.ScaleType.FIT_XY);
			page.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null)
						listener.onClick(page, info);
				}
			});
			pages.add(page);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
			// Half the size on each side spaces neighbouring dots one dot apart, with a full dot
			// of space above and below.
			lp.setMargins(size / 2, size, size / 2, size);
			indication.addView(new View(getContext()), lp);
		}
		pager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return pages.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				container.addView(pages.get(position));
				return pages.get(position);
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
		showIndication(0);
		// Removing any pending run first keeps repeated loadData calls from stacking several
		// timers.
		handler.removeCallbacks(cycle);
		handler.postDelayed(cycle, CYCLE_MILLIS);
	}

	private void showIndication(int current) {
		for (int i = 0; i < indication.getChildCount(); i++) {
			View dot = indication.getChildAt(i);
			int v = i == current ? focused : unfocused;
			if (style == IndicationStyle.IMAGE)
				dot.setBackgroundResource(v);
			else
				dot.setBackgroundDrawable(new ColorDrawable(v));
		}
	}
}
