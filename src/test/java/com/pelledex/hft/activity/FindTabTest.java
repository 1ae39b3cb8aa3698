/*
 * Covers the pages opened from the Find tab of MainActivity, each run against BackendServer, whose
 * offline flag makes backend requests fail. setUp stores "meng" as "yes" before building
 * MainActivity and then selects the Find tab. open clicks a tile and builds the activity it
 * started with AppStartTest.next. Tests use QueryTabTest.await to wait for background loads. They
 * then check list contents, retry layouts shown while offline, cached copies shown on a later
 * offline visit, and the URLs loaded into WebViews.
 */
package com.pelledex.hft.activity;

import static com.pelledex.hft.activity.QueryTabTest.await;
import static com.pelledex.hft.activity.QueryTabTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelledex.hft.R;
import com.pelledex.hft.route.RouteActivity;
import com.pelledex.hft.utils.SharedPreferencesUtils;
import com.pelledex.sim.BackendServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FindTabTest {
    private BackendServer backend;
    private Activity main;

    @Before
    public void setUp() throws Exception {
        backend = BackendServer.start();
        SharedPreferencesUtils.saveString(RuntimeEnvironment.getApplication(), "meng", "yes");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.ac_main_you_tex).performClick();
    }

    /** Opens the page behind a tile of the Find tab. */
    private Activity open(int tile) throws Exception {
        main.findViewById(tile).performClick();
        return AppStartTest.next(shadowOf(main).getNextStartedActivity());
    }

    private static int count(Activity a, int list) {
        // A list with no adapter yet counts as zero rows, so await conditions can be polled before
        // the load has finished.
        return ((ListView) a.findViewById(list)).getAdapter() == null ? 0 : ((ListView) a.findViewById(list)).getAdapter().getCount();
    }

    @Test
    public void chargePointsWithRetryNotesAndRoute() throws Exception {
        // Starting offline makes the first load show the network-refresh layout. Once the backend
        // is back, the refresh button reloads the list.
        backend.offline = true;
        Activity page = open(R.id.frg_find_page1);
        await(() -> page.findViewById(R.id.network_refresh_not_layouta).getVisibility() == View.VISIBLE);
        backend.offline = false;
        page.findViewById(R.id.network_updata_btn).performClick();
        // Five adapter rows are expected. Clicking position 4 starts RouteActivity with the site
        // name of that row.
        await(() -> count(page, R.id.pinnedListView) == 5);
        ListView list = page.findViewById(R.id.pinnedListView);
        assertEquals("公交充值服务", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.textItem)).getText().toString());
        shadowOf(list).performItemClick(4);
        Intent route = shadowOf(page).getNextStartedActivity();
        assertEquals(RouteActivity.class.getName(), route.getComponent().getClassName());
        assertEquals("火车站充值点", route.getStringExtra("site_name"));
        // The right-hand title text opens AnnouncementsActivity.
        page.findViewById(R.id.title_right_tex).performClick();
        assertEquals(AnnouncementsActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        // a later visit shows the cached copy while offline
        backend.offline = true;
        Activity again = open(R.id.frg_find_page1);
        // The count is read without awaiting, so the cached rows must already be in the adapter
        // right after setup.
        assertEquals(5, count(again, R.id.pinnedListView));
    }

    @Test
    public void staticPages() throws Exception {
        Activity consume = open(R.id.frg_find_page2);
        assertEquals("消费范围", text(consume, R.id.title_middle_text));
        // The consumption-range page is static: it has a fixed title and a drawable already set on
        // its first image.
        assertNotNull(((android.widget.ImageView) consume.findViewById(R.id.cs_first_img)).getDrawable());
        Activity favorable = open(R.id.frg_find_page4);
        assertEquals(View.VISIBLE, favorable.findViewById(R.id.title_left_img).getVisibility());
    }

    @Test
    public void newsHeaderListAndPage() throws Exception {
        Activity news = open(R.id.frg_find_page3);
        // Two news rows are expected, with the header title shown in a separate view. Clicking row
        // 1 opens a page whose WebView loads news2.html from the backend's base address.
        await(() -> count(news, R.id.newNotic_nlistview) == 2);
        assertEquals("新版卡片上线", text(news, R.id.notice_title_tex));
        shadowOf((ListView) news.findViewById(R.id.newNotic_nlistview)).performItemClick(1);
        Activity web = AppStartTest.next(shadowOf(news).getNextStartedActivity());
        assertEquals(backend.base() + "/hft/page/news2.html",
                shadowOf((WebView) web.findViewById(R.id.notic_webview)).getLastLoadedUrl());
    }

    @Test
    public void newsWithoutNetworkOffersRetry() throws Exception {
        // The stored "NoticeActivity" entry is overwritten before going offline, and the page is
        // then expected to show its no-network layout.
        SharedPreferencesUtils.saveString(main, "NoticeActivity", "");
        backend.offline = true;
        Activity news = open(R.id.frg_find_page3);
        await(() -> news.findViewById(R.id.not_network_notice_layout).getVisibility() == View.VISIBLE);
    }

    @Test
    public void weatherTodayAndNextDaysAndNoNetwork() throws Exception {
        Activity weather = open(R.id.frg_weather_page4);
        // Waits until the city name is filled in, then checks the current temperature, the range
        // text, three forecast cells and that the temperature text has a typeface set.
        await(() -> "合肥".equals(text(weather, R.id.ac_weather_page_city_txt)));
        assertEquals("9", text(weather, R.id.ac_weat_main_temperature_txt));
        assertEquals("9~ 1°", text(weather, R.id.weather_temp_txt));
        assertEquals(3, ((GridView) weather.findViewById(R.id.weather_grid)).getAdapter().getCount());
        assertNotNull(((TextView) weather.findViewById(R.id.ac_weat_main_temperature_txt)).getTypeface());

        // Three things are changed before the no-data layout is expected: the stored weather entry
        // is overwritten, the active network info is set to null, and the backend goes offline.
        SharedPreferencesUtils.saveString(main, "weather", "");
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        backend.offline = true;
        Activity down = open(R.id.frg_weather_page4);
        await(() -> down.findViewById(R.id.weather_no_data_li).getVisibility() == View.VISIBLE);
    }

    @Test
    public void questionsInTwoTabs() throws Exception {
        Activity qa = open(R.id.frg_find_page5);
        // The question tab lists two entries and the about-app tab lists one. Clicking
        // about_app_lay shows the about-app list and hides the question list.
        await(() -> count(qa, R.id.ac_question_listview) == 2);
        assertEquals("卡片问题", text(qa, R.id.question_hft_tex));
        assertEquals(1, count(qa, R.id.ac_about_app_listview));
        qa.findViewById(R.id.about_app_lay).performClick();
        assertEquals(View.VISIBLE, qa.findViewById(R.id.ac_about_app_listview).getVisibility());
        assertEquals(View.GONE, qa.findViewById(R.id.ac_question_listview).getVisibility());
    }

    @Test
    public void publicityPageLoadsItsLink() throws Exception {
        // PublicityActivity is started directly with url and title extras, and its WebView must
        // load exactly the given url.
        Intent ad = new Intent(main, PublicityActivity.class).putExtra("url", backend.base() + "/hft/page/ad1.html").putExtra("title", "活动");
        Activity page = Robolectric.buildActivity(PublicityActivity.class, ad).setup().get();
        assertEquals(backend.base() + "/hft/page/ad1.html", shadowOf((WebView) page.findViewById(R.id.prog_web)).getLastLoadedUrl());
    }
}
