/*
 * Shows a download's progress in a dialog that the back key cannot dismiss. The constructor
 * inflates the notification_item layout and keeps its views. Callers then push a label and bar
 * value through setMessage, set a title, and can reveal a quit row with a click handler.
 */
package com.pelledex.hft.view;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelledex.hft.R;

public class DownloadDialog extends Dialog {
    private ProgressBar progress;
    private TextView tv_progress,version_name_tex,version_quit_tex;
    private LinearLayout notify_quit_li;


    public DownloadDialog(Context context) {
        super(context, R.style.mystyle);
        initView();
    }


    /**
     * Clicks on the quit text go to the given listener.
     */
    public void showQuit(View.OnClickListener onClickListener){
        if (notify_quit_li!=null){
            notify_quit_li.setVisibility(View.VISIBLE);
        }
        version_quit_tex.setOnClickListener(onClickListener);
    }

    /**
     * The string replaces the label and progross becomes the bar value; each view is skipped if
     * the layout lacks it.
     */
    public void setMessage(String s,int progross){
        if (tv_progress!=null){
            tv_progress.setText(s);
        }
        if (progress!=null){
            progress.setProgress(progross);
        }

    }

    public void setVerTitle(String s){
        if (version_name_tex!=null){
            version_name_tex.setText(s);
        }
    }

    @SuppressLint("InflateParams")
    public void initView() {
    	// The content must be set first, because findViewById searches only the inflated layout.
    	setContentView(R.layout.notification_item);
        tv_progress = (TextView) findViewById(R.id.tv_progress);
        version_name_tex = (TextView) findViewById(R.id.version_name_tex);
        version_quit_tex = (TextView) findViewById(R.id.version_quit_tex);
        notify_quit_li = (LinearLayout) findViewById(R.id.notify_quit_li);

        progress = (ProgressBar) findViewById(R.id.progress);
        // The back key cannot dismiss the dialog.
        setCancelable(false);
    }
}
