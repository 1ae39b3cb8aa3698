/*
 * Exercises app start-up. launch resolves the launcher activity through the package manager,
 * builds it, and advances the main looper four seconds so the splash can finish. It then builds
 * whichever activity the splash started. On the first run this is the guide pager: its last page
 * either skips, after a confirm dialog, into MainActivity or starts FunctionTest. A later launch
 * lands on MainActivity directly. The static launch and next helpers are reused by the other tab
 * tests.
 */
package com.pelledex.hft.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.widget.ImageView;

import com.pelledex.hft.R;
import com.pelledex.sim.BackendServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Before
    public void setUp() throws Exception {
        BackendServer.start();
    }

    /** Starts the app as the launcher does and lets the splash run. */
    static Activity launch() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity splash = Robolectric.buildActivity(cls, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // By the time four seconds of looper time have passed, the splash must have started an
        // activity and be finishing.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertTrue(splash.isFinishing());
        return next(next);
    }

    @SuppressWarnings("unchecked")
    static Activity next(Intent intent) throws Exception {
        // setup runs create, start, resume and makes the activity visible, so the returned
        // activity has its views and click listeners in place.
        return Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent)
                .setup().get();
    }

    /** Swipes the guide to its last page. */
    private static void lastPage(Activity guide) {
        ((ViewPager) guide.findViewById(R.id.ac_navigation_viewpage)).setCurrentItem(3, false);
        // Idling delivers the page change made by setCurrentItem(3, false) before any button on
        // the last page is clicked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int imageRes(Activity a, int id) {
        // Returns the resource id the ImageView's drawable was created from, which is how selected
        // and unselected tab icons are told apart.
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void firstStartGuideThenMainAndLaterStartsGoStraightToMain() throws Exception {
        Activity guide = launch();
        assertEquals(NavigationPageActivity.class, guide.getClass());
        // Four guide pages, so index 3 used by lastPage is the last one.
        assertEquals(4, ((ViewPager) guide.findViewById(R.id.ac_navigation_viewpage)).getAdapter().getCount());
        lastPage(guide);
        guide.findViewById(R.id.ac_navigation_pass_btn).performClick();
        // The skip button opens a confirm dialog, and confirming it starts MainActivity on pager
        // item 0.
        Dialog ask = ShadowDialog.getLatestDialog();
        ask.findViewById(R.id.confirm_btn).performClick();
        Activity main = next(shadowOf(guide).getNextStartedActivity());
        assertEquals(MainActivity.class, main.getClass());
        assertEquals(0, ((ViewPager) main.findViewById(R.id.my_merchnat_viewpager)).getCurrentItem());

        // Clicking this tab moves the pager to item 2 and shows its selected icon, while the query
        // tab shows its plain icon.
        main.findViewById(R.id.ac_main_you_tex).performClick();
        assertEquals(2, ((ViewPager) main.findViewById(R.id.my_merchnat_viewpager)).getCurrentItem());
        assertEquals(R.drawable.main_tab_find_passed, imageRes(main, R.id.ac_main_you_tex));
        assertEquals(R.drawable.main_tab_query, imageRes(main, R.id.ac_main_cha_tex));

        // The first back press only shows the press-again toast, and the second one finishes the
        // activity.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(main.isFinishing());

        // Once the guide has been completed, launching again goes straight to MainActivity.
        assertEquals(MainActivity.class, launch().getClass());
    }

    @Test
    public void guideStartButtonOpensTheFunctionCheck() throws Exception {
        Activity guide = launch();
        lastPage(guide);
        guide.findViewById(R.id.ac_navigation_start_btn).performClick();
        assertEquals(FunctionTest.class.getName(), shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
    }
}
