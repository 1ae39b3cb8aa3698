/*
 * Serves a list of MyBaseFragment pages to a ViewPager through the support-library
 * FragmentPagerAdapter, with each page's position used as its index into that list. changeItem
 * swaps the fragment at a position inside the same list object the caller passed in, and
 * notifyDataSetChanged logs the first page after the refresh.
 */
package com.pelledex.hft.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.Log;

import com.pelledex.hft.base.MyBaseFragment;

import java.util.List;

public class MyListPagerAdapter extends FragmentPagerAdapter {
	private List<MyBaseFragment> baseFragments;

	public MyListPagerAdapter(FragmentManager fm, List<MyBaseFragment> baseFragments) {
		super(fm);
		this.baseFragments = baseFragments;

	}

	@Override
	public Fragment getItem(int arg0) {
		return baseFragments.get(arg0);// 显示第几个页面
	}

	@Override
	public int getCount() {// 有几个页面
		return baseFragments.size();
	}
	
	@Override
	public int getItemPosition(Object object) {
		return super.getItemPosition(object);
	}
	
	/**
	 * Removing and then inserting at posi keeps the list size and the other pages' indices; posi
	 * must be an existing index, or remove throws.
	 */
	public void changeItem(int posi, MyBaseFragment baseFragment){
		baseFragments.remove(posi);
		baseFragments.add(posi, baseFragment);
	}
	
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		// Reads index 0, so the list must hold at least one page when this is called.
		Log.i("tag", "-----notify后list的数据---------->>"+baseFragments.get(0).toString());
	}

	 
}
