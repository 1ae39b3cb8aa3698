/*
 * Static builders for view animations: repeating shakes and slides applied directly to a view, and
 * rotation, translation and scale animations returned to the caller to run.
 */
package com.pelledex.hft.utils;

import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;

public class MyAnima {
	/**
	 * 实现了竖直方向抖动的动画
	 * @param iv
	 */
	public static void initAnima(Button iv) {
		// Moves 30 px down over 500 ms, and REVERSE brings it back up, endlessly.
		TranslateAnimation animation = new TranslateAnimation(0, 0, 0, 30 );  
		animation.setDuration(500); 
		animation.setRepeatCount(Animation.INFINITE);
		animation.setRepeatMode(Animation.REVERSE);
		iv.setAnimation(animation);
		animation.start();
	}
	public static void leftRightAnima(ImageView iv) {
		// An endless 80 px slide to the right and back, 1800 ms each way.
		TranslateAnimation animation = new TranslateAnimation(0, 80, 0, 0 );  
		animation.setDuration(1800); 
		animation.setRepeatCount(Animation.INFINITE);
		animation.setRepeatMode(Animation.REVERSE);
		iv.setAnimation(animation);
		animation.start();
	}

	/**
	 * 获得由右向左的动画
	 * @param textView
	 */
	public static void rightOrleft(ImageView textView){
		// Slides in from 1000 px right of its place over 2700 ms, jumping back to restart each
		// time.
		TranslateAnimation animation = new TranslateAnimation(1000, 0, 0, 0);  
        animation.setDuration(2700);//设置动画持续时间  
        animation.setRepeatCount(Animation.INFINITE);
  
          
        textView.setAnimation(animation);  
        animation.start();//启动Animation  
	}
	
	/**
	 * 设置移动动画
	 * @param centerX 起点为中心
	 * @param centerY 起点为中心
	 * @param time
	 * @return
	 */
    public static TranslateAnimation getTra(int centerX, int centerY, int time) {

        // Starts offset by (centerX, centerY) and ends at the view's own position.
        TranslateAnimation ta = new TranslateAnimation(centerX, 0, centerY, 0);

        // Ends 100 ms before the rotation of the same time; time must be at least 100, or the
        // duration is negative.
        ta.setDuration(time - 100);

        return ta;

    }

    /**
     * 设置旋转动画
     * @param time
     * @return
     */
    public static RotateAnimation getRo(int time) {

        // A 90-degree turn, from 270 to 360 degrees, about the view's top-left corner.
        RotateAnimation ra = new RotateAnimation(270, 360);

        ra.setDuration(time);

        return ra;

    }

    public static AnimationSet getset(int centerX, int centerY, int time) {

        // 添加旋转动画和移动动画，实现动画效果

        AnimationSet as = new AnimationSet(true);

        // With true, both animations share the set's interpolator and run together.
        as.addAnimation(getRo(time));

        as.addAnimation(getTra(centerX, centerY, time));

        return as;
    }

    public static Animation getScaleAn() {
        // Create a growing animation from the center.
      ScaleAnimation growAnimation =
        new ScaleAnimation(0.1f, 1.0f, 0.1f, 1.0f,
              Animation.RELATIVE_TO_SELF, 0.5f,
              Animation.RELATIVE_TO_SELF, 0.5f);
      // Grows from 10% to full size about the view's centre in one second.
      growAnimation.setDuration(1000);
      growAnimation.setRepeatMode(Animation.RESTART);
      return(growAnimation);
    }
}
