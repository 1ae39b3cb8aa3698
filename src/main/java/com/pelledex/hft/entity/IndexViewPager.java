/*
 * A ViewPager subclass that adds no behaviour, inflatable from layout through its two-argument
 * constructor.
 */
package com.pelledex.hft.entity;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * 主界面四个标签页的容器
 */
public class IndexViewPager extends ViewPager {
	public IndexViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
