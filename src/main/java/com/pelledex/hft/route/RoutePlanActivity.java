/*
 * Lists the step-by-step directions of a driving or walking route that arrives as a Parcelable
 * intent extra. The "routeType" extra chooses the result type and its extra key, and only the
 * first path's steps are handed to the matching list adapter.
 */
package com.pelledex.hft.route;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.amap.api.services.route.DriveRouteResult;
import com.amap.api.services.route.DriveStep;
import com.amap.api.services.route.WalkRouteResult;
import com.amap.api.services.route.WalkStep;
import com.pelledex.hft.R;
import com.pelledex.hft.adapter.DrivePlanAdapter;
import com.pelledex.hft.adapter.WalkPlanAdapter;

import java.util.List;

public class RoutePlanActivity extends Activity{
	/**步行路线规划结果*/
	private WalkRouteResult walkRouteResult;
	private DriveRouteResult driveRouteResult;
	private ListView mListView;
	private List<DriveStep> dlist;
	private List<WalkStep> wlist;
	private DrivePlanAdapter dAdapter;
	private WalkPlanAdapter wAdapter;
	private Intent planIntent;
	private WalkPlanAdapter planadapter;
	private ImageView back_button;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.routeplan_activity);
		init();
	}
	public void init(){
		back_button=(ImageView)findViewById(R.id.plan_return);
		back_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mListView=(ListView)findViewById(R.id.wdplan_list);
		planIntent=getIntent();
		// "2" reads a driving result from "drive" and "3" reads a walking result from "walk"; any
		// other value leaves the list without an adapter, and the "routeType" extra must be
		// present.
		if(planIntent.getStringExtra("routeType").equals("2")){
			driveRouteResult=planIntent.getParcelableExtra("drive");
			// The result must contain at least one path; later paths are not shown.
			dlist=driveRouteResult.getPaths() .get(0).getSteps();
			dAdapter= new DrivePlanAdapter(this, dlist);
			mListView.setAdapter(dAdapter);
		}else if(planIntent.getStringExtra("routeType").equals("3")){
			walkRouteResult=planIntent.getParcelableExtra("walk");
			wlist=walkRouteResult.getPaths() .get(0).getSteps();
			wAdapter= new WalkPlanAdapter(this, wlist);
			mListView.setAdapter(wAdapter);
		}
	}
}
