/*
 * Base activity that gives each screen built on it a full-screen, title-less, portrait window with
 * the soft keyboard hidden on entry, a shared progress dialog, toast helpers, and NFC foreground
 * dispatch that is turned on in onResume and off in onPause. onCreate also registers the activity
 * with the application singleton. Views passed to addTouchview feed their touches into a
 * swipe-back check that finishes the activity on a fast rightward drag. A VelocityTracker lives
 * from the first touch event until ACTION_UP.
 */
package com.pelledex.hft.base;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.pelledex.hft.view.CustomToast;
import com.pelledex.nfc.nfccardmanager.NFCCardManager;

public class MyBaseActivity extends Activity implements View.OnTouchListener {
	/**
	 * Shared loading dialog, built in onCreate; showDia, dismissDia and settitle all need onCreate
	 * to have run first.
	 */
	public ProgressDialog mdialog;
	  /**
     * 滑动的最小距离
     */
    private static final int XDISTANCE_MIN = 150;
    /**
     * 判定为滑动的最小速度
     */
    private static final int XSPEED_MIN = 200;
    /**
     * xDown is set on ACTION_DOWN and compared with each ACTION_MOVE position; raw screen
     * coordinates keep the measure independent of which view got the touch.
     */
    private float xDown, xMove;
    /**
     * Null between gestures; created lazily by createVelocityTracker and released on ACTION_UP.
     */
    private VelocityTracker mVelocityTracker;
    @SuppressLint("InlinedApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before content is added, so subclasses must call
		// super.onCreate before setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.mdialog = new ProgressDialog(MyBaseActivity.this);
		mdialog.setTitle("数据加载中... ...");
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
				| WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);// 防止软键盘自动弹出
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); // 强制竖屏
		MyHFTApplication.getInstance().addActivity(MyBaseActivity.this);
	}

	public void showDia() {
		mdialog.show();
	}

	public void dismissDia() {
		mdialog.dismiss();
	}

	public void settitle(String mess){
		mdialog.setTitle(mess);
	}
	public void showToast(int ms) {
		CustomToast.showNowToast(MyBaseActivity.this, ms);
	}

	public void showToast(String content) {
		CustomToast.showNowToast(MyBaseActivity.this, content);
	}


	@Override
	protected void onResume() {
		super.onResume();
		// Dispatch is enabled only while the activity is in the foreground; onPause undoes it.
		NFCCardManager.enableForegroundDispatch(MyBaseActivity.this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		NFCCardManager.disableForegroundDispatch(MyBaseActivity.this);
	}

	/**
	 * 设置界面返回手势
	 */
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		createVelocityTracker(event);
		switch (event.getAction()) {

        case MotionEvent.ACTION_DOWN:
            xDown=event.getRawX();
            break;
        case MotionEvent.ACTION_MOVE:
            xMove=event.getRawX();
            // Positive means a rightward drag. For example, down at x=100 and move at x=300 gives
            // 200, which is above 150, so the activity finishes if the speed is also above 200
            // px/s.
            int distanceX = (int) (xMove - xDown);
            int xSpeed = getScrollVelocity();
            if (distanceX > XDISTANCE_MIN && xSpeed > XSPEED_MIN) {
           	this.finish();
            }
            break;
        case MotionEvent.ACTION_UP:
            recycleVelocityTracker();
            break;
        default:
            break;
        }

        // Returning true consumes the event so the view keeps receiving the MOVE and UP events of
        // the gesture, and the view's own touch handling does not run.
        return true;
    }

    /**
     * 创建VelocityTracker对象，并将触摸界面的滑动事件加入到VelocityTracker当中。
     *
     * @param event
     *            内容是滑动事件
     */
    private void createVelocityTracker(MotionEvent event) {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(event);
    }

    /**
     * 回收VelocityTracker对象。
     */
    private void recycleVelocityTracker() {
        // Reached only on ACTION_UP, when createVelocityTracker has just run for the same event,
        // so the tracker is non-null here.
        mVelocityTracker.recycle();
        mVelocityTracker = null;
    }

    /**
     * 获取手指在content界面滑动的速度。
     *
     * @return 滑动速度，以每秒钟移动了多少像素值为单位。
     */
    private int getScrollVelocity() {
        // 1000 gives pixels per second, the unit of XSPEED_MIN; the absolute value drops
        // direction, so only distanceX decides that the drag goes right.
        mVelocityTracker.computeCurrentVelocity(1000);
        return Math.abs((int) mVelocityTracker.getXVelocity());
    }
    /**
     * Makes this activity the touch listener of the given view so the swipe-back check applies to
     * it.
     */
    public void addTouchview(View view){
    	view.setOnTouchListener(this);
    }
}
