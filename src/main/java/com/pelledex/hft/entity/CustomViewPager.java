/*
 * ViewPager that pages itself: handlerScroll handles message 0 every 5000 ms, and each message
 * advances one item. Selecting a page, by swipe or by auto-advance, restarts the 5-second delay.
 * Touching down pauses play, and lifting or cancelling the touch resumes it. The pager keeps its
 * own page-change listener, so outside code gets page events through setOnSubPageChangeListener,
 * which forwards every callback.
 */
package com.pelledex.hft.entity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 重写viewpager 使其能够自动轮播
 */
public class CustomViewPager extends ViewPager {
    /**
     * Outside listener that receives forwarded page events; it may be null, so each forward checks
     * it.
     */
    private OnPageChangeListener myListener;
    private final int runnableInterval = 5000;    //切换图片时间
    /**
     * Index of the selected page, updated only in onPageSelected and read by the handler to choose
     * the next item.
     */
    private int headCurrentIndex;
    public CustomViewPager(Context context) {
        super(context);
        init(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void init(Context mContext) {
        // Calling setOnPageChangeListener directly from outside would replace this listener and
        // stop both the index tracking and the timer reset.
        setOnPageChangeListener(new MyPageChangeListener());
        setOnTouchListener(new MyTouchListener());
    }
    /**
     * 图片延时轮播
     */
    public void startPlay(){
        // The first advance happens one interval, 5 s, after this call.
        handlerScroll.sendEmptyMessageDelayed(0,runnableInterval);
    }

    /**
     * 停止轮播
     */
    public void stopPlay(){
        // Clears every pending message 0, so no advance follows until startPlay, a page selection
        // or a touch lift queues one again.
        handlerScroll.removeMessages(0);
    }


    /**
     * 监听器 页面切换事件的监听
     */
    private class MyPageChangeListener implements OnPageChangeListener {
        @Override
        public void onPageSelected(int postion) {   //当新的页面被选中时调用
            headCurrentIndex = postion;
            /** 控制自动播放*/
            handlerScroll.removeMessages(0);    //先取消消息
            handlerScroll.sendEmptyMessageDelayed(0,runnableInterval);
            if (myListener!=null){
                myListener.onPageSelected(postion);
            }
        }
        /**
         * 当前页面正在滑动时调用
         * @param position  当前页面序号
         * @param positionOffset    滑动偏移百分比
         * @param positionOffsetPixes   偏移距离
         */
        @Override
        public void onPageScrolled(int position, float positionOffset,
                                   int positionOffsetPixes) {
            if (myListener!=null){
                myListener.onPageScrolled(position,positionOffset,positionOffsetPixes);
            }
        }
        /**
         * 当页面滑动状态改变时调用
         */
        @Override
        public void onPageScrollStateChanged(int postion) {
            if (myListener!=null){
                myListener.onPageScrollStateChanged(postion);
            }
        }
    }
    /**
     * 设置监听器 viewpager的滑动事件
     * @param myListener
     */
    public void setOnSubPageChangeListener(OnPageChangeListener myListener){
        this.myListener=myListener;
    }
    /**
     * 监听器 界面滑动事件的监听
     */
    private class MyTouchListener implements OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN :       //触屏
                    handlerScroll.removeMessages(0);
                    break;
                case MotionEvent.ACTION_UP :  // 抬起后恢复自动轮播
                    handlerScroll.sendEmptyMessageDelayed(0, runnableInterval);
                    break;
                case MotionEvent.ACTION_CANCEL :
                    handlerScroll.sendEmptyMessageDelayed(0, runnableInterval);
                    break;
            }
            // Returning false lets the ViewPager still handle the touch for swiping.
            return false;
        }

    }
    /**
     * 自动轮播
     */
    @SuppressLint("HandlerLeak")
    public Handler handlerScroll = new Handler() {  // 处理当接收到信息时处理该信息的类
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int index = headCurrentIndex;
            switch (msg.what) {
                case 0 :
                    // For example, at index 2 this requests item 3 with smooth scrolling;
                    // headCurrentIndex changes only when onPageSelected reports the new page.
                    index ++;
                    setCurrentItem(index, true);
                    // Removing and then resending keeps exactly one pending advance, so the loop
                    // continues every 5 s even if no page change is reported.
                    handlerScroll.removeMessages(0);
                    handlerScroll.sendEmptyMessageDelayed(0, runnableInterval);

                    break;
            }
        }
    };
}
