/*
 * Plans a route from the device to a top-up site named in the intent. Each search first reads a
 * last known location. While the site point is still unknown, it geocodes the site name within the
 * city and retries from the geocode callback. Once the point is known, searches reuse it and start
 * an asynchronous bus, drive or walk query. The matching callback closes the progress dialog and
 * opens a plan screen with the result, or shows a toast when nothing was found.
 */
package com.pelledex.hft.route;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeQuery;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.amap.api.services.route.BusRouteResult;
import com.amap.api.services.route.DriveRouteResult;
import com.amap.api.services.route.RideRouteResult;
import com.amap.api.services.route.RouteSearch;
import com.amap.api.services.route.WalkRouteResult;
import com.pelledex.hft.R;
import com.pelledex.hft.activity.BusPlanActivity;
import com.pelledex.hft.base.MyBaseActivity;

/**
 * 到充值点的路线：定位本机，查出充值点位置，规划公交（默认）、驾车、步行路线
 */
public class RouteActivity extends MyBaseActivity implements View.OnClickListener,
		GeocodeSearch.OnGeocodeSearchListener, RouteSearch.OnRouteSearchListener {
	private static final String CITY = "合肥";
	/**
	 * The route and geocode callbacks treat only this result code as success; any other code is
	 * handled as not found.
	 */
	private static final int SEARCH_OK = 1000;
	private static final int MODE_BUS = 1, MODE_DRIVE = 2, MODE_WALK = 3;

	private String siteName;
	private LatLonPoint sitePoint;
	/**
	 * Kept in a field so the geocode callback can resume the search in the mode that was asked
	 * for.
	 */
	private int mode = MODE_BUS;
	private RouteSearch routeSearch;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.route_activity);
		siteName = getIntent().getStringExtra("site_name");
		((TextView) findViewById(R.id.autotextview_roadsearch_goals)).setText(siteName);
		findViewById(R.id.imagebtn_roadsearch_tab_transit).setOnClickListener(this);
		findViewById(R.id.imagebtn_roadsearch_tab_driving).setOnClickListener(this);
		findViewById(R.id.imagebtn_roadsearch_tab_walk).setOnClickListener(this);
		routeSearch = new RouteSearch(this);
		routeSearch.setRouteSearchListener(this);
		search(MODE_BUS);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.imagebtn_roadsearch_tab_transit)
			search(MODE_BUS);
		else if (v.getId() == R.id.imagebtn_roadsearch_tab_driving)
			search(MODE_DRIVE);
		else if (v.getId() == R.id.imagebtn_roadsearch_tab_walk)
			search(MODE_WALK);
	}

	/** 本机位置：GPS，其次网络定位 */
	private LatLonPoint myPosition() {
		LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		try {
			// GPS is tried first, and the network fix is used only when GPS has none; either may
			// be null if no fix is cached.
			Location loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (loc == null)
				loc = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			return loc == null ? null : new LatLonPoint(loc.getLatitude(), loc.getLongitude());
		} catch (SecurityException e) {
			// A missing location permission yields null, which search reports with a toast.
			return null;
		}
	}

	private void search(int searchMode) {
		mode = searchMode;
		LatLonPoint from = myPosition();
		if (from == null) {
			showToast("无法获取您的位置，请打开定位后重试");
			return;
		}
		// While the site point is null, a search geocodes first and returns here;
		// onGeocodeSearched then calls search again with the stored mode.
		if (sitePoint == null) {
			GeocodeSearch geocodeSearch = new GeocodeSearch(this);
			geocodeSearch.setOnGeocodeSearchListener(this);
			geocodeSearch.getFromLocationNameAsyn(new GeocodeQuery(siteName, CITY));
			return;
		}
		// The dialog is shown only on the route path, so each route callback dismisses it before
		// checking the result.
		showDia();
		RouteSearch.FromAndTo fromAndTo = new RouteSearch.FromAndTo(from, sitePoint);
		if (mode == MODE_BUS)
			routeSearch.calculateBusRouteAsyn(new RouteSearch.BusRouteQuery(fromAndTo, RouteSearch.BusDefault, CITY, 0));
		else if (mode == MODE_DRIVE)
			routeSearch.calculateDriveRouteAsyn(new RouteSearch.DriveRouteQuery(fromAndTo, RouteSearch.DrivingDefault, null, null, ""));
		else
			routeSearch.calculateWalkRouteAsyn(new RouteSearch.WalkRouteQuery(fromAndTo, RouteSearch.WalkDefault));
	}

	@Override
	public void onGeocodeSearched(GeocodeResult result, int rCode) {
		if (rCode != SEARCH_OK || result == null || result.getGeocodeAddressList() == null
				|| result.getGeocodeAddressList().isEmpty()) {
			showToast("未找到该充值点的位置");
			return;
		}
		// Only the first geocode match is used.
		sitePoint = result.getGeocodeAddressList().get(0).getLatLonPoint();
		search(mode);
	}

	@Override
	public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
	}

	@Override
	public void onBusRouteSearched(BusRouteResult result, int rCode) {
		dismissDia();
		// A failure code, a null result or an empty path list counts as no plan.
		if (rCode != SEARCH_OK || result == null || result.getPaths() == null || result.getPaths().isEmpty()) {
			showToast("未找到公交方案");
			return;
		}
		startActivity(new Intent(this, BusPlanActivity.class).putExtra("bus", result));
	}

	@Override
	public void onDriveRouteSearched(DriveRouteResult result, int rCode) {
		dismissDia();
		if (rCode != SEARCH_OK || result == null || result.getPaths() == null || result.getPaths().isEmpty()) {
			showToast("未找到驾车路线");
			return;
		}
		// routeType "2" goes with the drive extra here, and "3" with the walk extra below.
		startActivity(new Intent(this, RoutePlanActivity.class).putExtra("routeType", "2").putExtra("drive", result));
	}

	@Override
	public void onWalkRouteSearched(WalkRouteResult result, int rCode) {
		dismissDia();
		if (rCode != SEARCH_OK || result == null || result.getPaths() == null || result.getPaths().isEmpty()) {
			showToast("未找到步行路线");
			return;
		}
		startActivity(new Intent(this, RoutePlanActivity.class).putExtra("routeType", "3").putExtra("walk", result));
	}

	@Override
	public void onRideRouteSearched(RideRouteResult result, int rCode) {
	}
}
