/*
 * Tests the route screens with a local RouteServer set as the AMap search SDK's proxy, and with
 * the phone's position set through the LocationManager shadow. Each test sets a last known GPS
 * position and opens RouteActivity with a "site_name" extra. awaitNext then waits for the SDK's
 * background search to start a screen or show a toast, and the next activity is built from the
 * returned intent so its list rows can be read.
 */
package com.pelledex.hft.route;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.services.core.ServiceSettings;
import com.pelledex.hft.R;
import com.amap.api.services.route.BusPath;
import com.amap.api.services.route.BusStep;
import com.amap.api.services.route.RouteBusWalkItem;
import com.pelledex.hft.activity.BusOtherPlan;
import com.pelledex.hft.activity.BusPlanActivity;
import com.pelledex.sim.RouteServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class RouteActivityTest {
    private RouteServer server;

    @Before
    public void setUp() throws Exception {
        server = new RouteServer();
        // The server becomes the proxy before any activity starts a search.
        server.useAsProxy();
        // Switches the search SDK to plain HTTP before any request is made.
        ServiceSettings.getInstance().setProtocol(ServiceSettings.HTTP);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Sets the last known GPS position that RouteActivity picks up when it is opened.
     */
    private static void phoneAt(double lat, double lng) {
        Location loc = new Location(LocationManager.GPS_PROVIDER);
        loc.setLatitude(lat);
        loc.setLongitude(lng);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, loc);
    }

    /** Idles the main looper until the SDK's background search posts a screen or a toast. */
    private static Intent awaitNext(Activity a) throws InterruptedException {
        // 200 rounds of idling plus a 50 ms wait give about 10 seconds. A latch that is never
        // counted down serves only as a timed wait. The method returns null when only a toast
        // appeared or time ran out.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(a).getNextStartedActivity();
            // Any toast already shown ends the wait, so a test that checks two toasts must reset
            // the shadow in between.
            if (next != null || ShadowToast.shownToastCount() > 0) return next;
            new CountDownLatch(1).await(50, TimeUnit.MILLISECONDS);
        }
        return null;
    }

    /**
     * Toasts use a custom view, so the text is read from its txtToastMessage view.
     */
    private static String toastText() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.txtToastMessage)).getText().toString();
    }

    /**
     * Builds the row from the adapter with no view to reuse, then reads one of its text views.
     */
    private static String row(ListView list, int pos, int id) {
        return ((TextView) list.getAdapter().getView(pos, null, list).findViewById(id)).getText().toString();
    }

    private static RouteActivity open(String site) {
        return Robolectric.buildActivity(RouteActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), RouteActivity.class).putExtra("site_name", site)).setup().get();
    }

    @Test
    public void busPlansToASiteAndTheirSteps() throws Exception {
        phoneAt(31.8201, 117.2201);
        // Opening RouteActivity starts a bus search straight away, so its first screen is the bus
        // plan list.
        Intent bus = awaitNext(open("火车站充值点"));
        assertEquals(BusPlanActivity.class.getName(), bus.getComponent().getClassName());
        BusPlanActivity plans = Robolectric.buildActivity(BusPlanActivity.class, bus).setup().get();
        ListView list = plans.findViewById(R.id.busplan_list);
        // The first plan joins its lines with an arrow. Its time reads "about N minutes" and its
        // walking part "walk N metres".
        assertEquals("K1→2路", row(list, 0, R.id.bus_path_tvs));
        assertTrue(row(list, 0, R.id.bus_path_time).matches("约\\d+分钟"));
        assertTrue(row(list, 0, R.id.bus_path_length).matches("步行\\d+米"));
        // Clicking a plan opens its steps. Row 0 names the boarding and alighting stops, and row 1
        // the line with its two terminal stops.
        shadowOf(list).performItemClick(0);
        Intent steps = shadowOf(plans).getNextStartedActivity();
        BusOtherPlan other = Robolectric.buildActivity(BusOtherPlan.class, steps).setup().get();
        ListView stepList = other.findViewById(R.id.bus_onther_list);
        assertEquals("科学大道站上", row(stepList, 0, R.id.bus_start_tv));
        assertEquals("三孝口站下", row(stepList, 0, R.id.bus_over_tv));
        assertEquals("2路(三孝口站--火车站站)", row(stepList, 1, R.id.bus_center_tv));
    }

    @Test
    public void walkingOnlyPlanShowsNoLine() {
        // A path whose only step is a walk leaves the line text empty.
        BusStep walk = new BusStep();
        walk.setWalk(new RouteBusWalkItem());
        BusPath path = new BusPath();
        path.setSteps(java.util.Collections.singletonList(walk));
        BusOtherPlan other = Robolectric.buildActivity(BusOtherPlan.class,
                new Intent(RuntimeEnvironment.getApplication(), BusOtherPlan.class).putExtra("buspath", path)).setup().get();
        assertEquals("", ((TextView) other.findViewById(R.id.other_path_tv)).getText().toString());
    }

    @Test
    public void driveAndWalkListTheFirstPath() throws Exception {
        phoneAt(31.8201, 117.2201);
        RouteActivity route = open("明珠广场充值点");
        // Takes the bus plan screen that opens on start, so the loop sees only the screens opened
        // by the tab buttons.
        awaitNext(route);
        // The driving tab must open with routeType "2" and the walking tab with "3". Their first
        // rows read "drive N metres to the end" and "walk N metres to the end".
        String[] types = {"2", "3"};
        int[] buttons = {R.id.imagebtn_roadsearch_tab_driving, R.id.imagebtn_roadsearch_tab_walk};
        for (int i = 0; i < 2; i++) {
            route.findViewById(buttons[i]).performClick();
            Intent plan = awaitNext(route);
            assertEquals(types[i], plan.getStringExtra("routeType"));
            RoutePlanActivity steps = Robolectric.buildActivity(RoutePlanActivity.class, plan).setup().get();
            String text = row(steps.findViewById(R.id.wdplan_list), 0, R.id.map_plan_item_tv);
            assertTrue(text, text.matches((i == 0 ? "行驶" : "步行") + "\\d+米到达终点"));
        }
    }

    @Test
    public void unknownSiteAndNoPositionGiveAMessage() throws Exception {
        phoneAt(31.8201, 117.2201);
        // An unknown site starts no screen and shows the "site position not found" toast.
        assertNull(awaitNext(open("不存在的网点")));
        assertEquals("未找到该充值点的位置", toastText());
        // The toast count is reset so the next awaitNext does not stop at once on the old toast.
        ShadowToast.reset();
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // With no last known position, the bus search is not started and the "turn on location"
        // toast appears.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        assertNull(awaitNext(open("火车站充值点")));
        assertEquals("无法获取您的位置，请打开定位后重试", toastText());
    }
}
