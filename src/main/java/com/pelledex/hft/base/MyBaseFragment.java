/*
 * Base fragment that builds a progress dialog on the host activity, forces that activity full
 * screen and portrait, and offers dialog and toast helpers that act through getActivity().
 */
package com.pelledex.hft.base;

import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.WindowManager;

import com.pelledex.hft.R;
import com.pelledex.hft.view.CustomToast;

public class MyBaseFragment extends Fragment{
	   public ProgressDialog mdialog;
	 @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        // 初始化
	 		mdialog=new ProgressDialog(getActivity());
	 		// The title comes from a string resource; getActivity() is non-null here because the
	 		// fragment is already attached when onCreate runs.
	 		mdialog.setTitle(R.string.http_topic);
	 		getActivity().getWindow().setFlags(
	 				WindowManager.LayoutParams.FLAG_FULLSCREEN,
	 				WindowManager.LayoutParams.FLAG_FULLSCREEN);
	 		getActivity().setRequestedOrientation(
	 				ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); 
	    }
	 	/**
	 	 * Works only after onCreate has built mdialog.
	 	 */
	 	public void showDia() {
			mdialog.show();
		}

		public void dismissDia() {
			mdialog.dismiss();
		}

		public void settitle(String mess) {
			mdialog.setTitle(mess);
		}
		public void showToast(int ms) {
			// The toast is shown against the host activity, so call it only while the fragment is
			// attached.
			CustomToast.showNowToast(getActivity(), ms);
		}

		public void showToast(String content) {
			CustomToast.showNowToast(getActivity(), content);
		}
}
