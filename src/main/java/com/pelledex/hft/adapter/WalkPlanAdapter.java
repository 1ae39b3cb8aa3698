/*
 * Reuses the drive step list for a walking route, adding each walk step's instruction through
 * addStep after the empty-list constructor.
 */
package com.pelledex.hft.adapter;

import android.content.Context;

import com.amap.api.services.route.WalkStep;

import java.util.List;

/**
 * 步行路线：每行一步的说明
 */
public class WalkPlanAdapter extends DrivePlanAdapter {

	public WalkPlanAdapter(Context context, List<WalkStep> wList) {
		super(context);
		for (WalkStep step : wList)
			addStep(step.getInstruction());
	}
}
