/*
 * Tests the rows of the More tab list in MainActivity. Row positions 1 to 5 lead to the
 * supported-phone list, the NFC function check, the version check, the message form and the about
 * page. mainOnMoreTab builds MainActivity and switches to the More tab. row taps a position and
 * builds the started activity through AppStartTest.next. The function check taps simulated cards
 * through NfcHost on top of ShadowSimIsoDep. The update test fakes an older installed package,
 * plus archive info carrying the certificate taken from the backend's APK, and then expects an
 * install intent. BackendServer records posted forms in posts, which the tests inspect.
 */
package com.pelledex.hft.activity;

import static com.pelledex.hft.activity.QueryTabTest.await;
import static com.pelledex.hft.activity.QueryTabTest.prompt;
import static com.pelledex.hft.activity.QueryTabTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelledex.hft.R;
import com.pelledex.hft.utils.CommonUtil;
import com.pelledex.hft.utils.SharedPreferencesUtils;
import com.pelledex.sim.BackendServer;
import com.pelledex.sim.NfcHost;
import com.pelledex.sim.ShadowSimIsoDep;
import com.pelledex.sim.TransitCard;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.time.Duration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSimIsoDep.class)
public class MoreTabTest {
    private BackendServer backend;
    private Activity main;

    @Before
    public void setUp() throws Exception {
        backend = BackendServer.start();
        SharedPreferencesUtils.saveString(RuntimeEnvironment.getApplication(), "meng", "yes");
    }

    private void mainOnMoreTab() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.ac_main_my_tex).performClick();
        // Idling finishes the tab switch and list setup posted to the main looper before any row
        // is tapped.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a row of the More tab and opens the page it starts. */
    private void tapRow(int position) {
        // Only clicks the row. Rows that show a dialog rather than starting a page, such as
        // position 3, use this directly.
        shadowOf((ListView) main.findViewById(R.id.more_listview)).performItemClick(position);
    }

    private Activity row(int position) throws Exception {
        tapRow(position);
        return AppStartTest.next(shadowOf(main).getNextStartedActivity());
    }

    private static String toast() {
        // The toast uses a custom view, so its text is read from txtToastMessage inside that view.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.txtToastMessage)).getText().toString();
    }

    @Test
    public void supportedPhonesWithPinnedBrandsAndCache() throws Exception {
        mainOnMoreTab();
        Activity list = row(1);
        ListView rows = list.findViewById(R.id.white_list);
        // Five rows are expected. Row 0 shows a brand header and row 1 shows a two-line position
        // text.
        await(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 5);
        assertEquals("华为", ((TextView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.white_header_name_tex)).getText().toString());
        assertEquals("背部\n中部", ((TextView) rows.getAdapter().getView(1, null, rows).findViewById(R.id.white_position_tex)).getText().toString());
        // While offline, a second visit still shows five rows, read without awaiting.
        backend.offline = true;
        Activity cached = row(1);
        assertEquals(5, ((ListView) cached.findViewById(R.id.white_list)).getAdapter().getCount());
    }

    /** A transit card that does not check MAC2, as on a phone whose NFC cannot recharge. */
    private static class LaxCard extends TransitCard {
        @Override
        protected String process(String apdu) {
            // Commands beginning with this prefix get a fixed reply instead of the card's own
            // processing. Every other command is handled by TransitCard.
            return apdu.startsWith("805200000B") ? "000000009000" : super.process(apdu);
        }
    }

    private Activity check(TransitCard card) throws Exception {
        // The page opened from row 2 is only checked for its class. The card is tapped on a
        // separate FunctionTest2 controller built here.
        Activity start = row(2);
        assertEquals(FunctionTest2.class, start.getClass());
        ActivityController<FunctionTest2> c = Robolectric.buildActivity(FunctionTest2.class).setup();
        NfcHost.tap(c, card);
        Intent next = shadowOf(c.get()).getNextStartedActivity();
        // The tap must start the next activity with the boolean extra function set to true.
        assertTrue(next.getBooleanExtra("function", false));
        Activity result = AppStartTest.next(next);
        // Each poll advances the looper two more seconds, on top of await's own idling, until the
        // retry button becomes visible.
        await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            return result.findViewById(R.id.test_success_again_btn).getVisibility() == View.VISIBLE;
        });
        return result;
    }

    @Test
    public void functionCheckOnTransitAndUnsupportedCards() throws Exception {
        NfcHost.enableNfc();
        mainOnMoreTab();
        // A normal transit card passes both the query and the recharge check.
        Activity ok = check(new TransitCard());
        assertEquals("查询功能OK", text(ok, R.id.function_query_tv));
        assertEquals("充值功能OK", text(ok, R.id.function_Recharge_tv));

        // The lax card passes the query but is reported as unable to recharge. The same text is
        // posted to addCatchInfo.do as charge_result in the first recorded post.
        Activity lax = check(new LaxCard());
        assertEquals("查询功能OK", text(lax, R.id.function_query_tv));
        assertEquals("该设备不支持充值", text(lax, R.id.test_result_three));
        await(() -> backend.posts.containsKey("/hft/user/addCatchInfo.do"));
        assertEquals("该设备不支持充值", backend.posts.get("/hft/user/addCatchInfo.do").get(0).get("charge_result"));

        // TestFailure is built directly from extras. It must show the success text for the query
        // and the failure image as the recharge icon's background, with no foreground drawable.
        Intent failed = new Intent(main, TestFailure.class).putExtra("read", "0").putExtra("load", "1")
                .putExtra("readResult", "查询成功").putExtra("loadResult", "充值失败").putExtra("setting", "0");
        Activity failure = Robolectric.buildActivity(TestFailure.class, failed).setup().get();
        assertEquals("恭喜你！检测成功！", text(failure, R.id.function_query_tv));
        ImageView failIcon = failure.findViewById(R.id.function_Recharge_imgae);
        assertEquals(R.drawable.function_failure_img, shadowOf(failIcon.getBackground()).getCreatedFromResId());
        assertEquals(null, failIcon.getDrawable());
        // The scheme button opens the scheme page, whose picture loads in the background. Its home
        // button is scrolled into view, must be visible, and leads back to MainActivity.
        failure.findViewById(R.id.detection_Scheme_btn).performClick();
        Activity scheme = AppStartTest.next(shadowOf(failure).getNextStartedActivity());
        ImageView picture = scheme.findViewById(R.id.sche_img);
        await(() -> picture.getDrawable() != null);
        View home = scheme.findViewById(R.id.homeBtn);
        home.requestRectangleOnScreen(new Rect(0, 0, home.getWidth(), home.getHeight()), true);
        assertTrue(home.getGlobalVisibleRect(new Rect()));
        home.performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(scheme).getNextStartedActivity().getComponent().getClassName());
    }

    /** The certificate the APK is signed with, read from its signature block. */
    private static Signature signer(InputStream apk) throws Exception {
        // Scans the entries for the first name ending in .RSA. The X.509 factory reads the
        // certificates from that entry's bytes, and the encoding of the first one is wrapped in a
        // Signature.
        try (ZipInputStream zip = new ZipInputStream(apk)) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; )
                if (e.getName().endsWith(".RSA"))
                    return new Signature(CertificateFactory.getInstance("X.509").generateCertificates(zip).iterator().next().getEncoded());
        }
        // Reached when no entry name ends in .RSA.
        return null;
    }

    @Test
    public void versionCheckLatestThenUpdateDownloadsAndInstalls() throws Exception {
        mainOnMoreTab();
        // Clearing earlier dialogs makes prompt see only the one this tap opens.
        ShadowDialog.reset();
        tapRow(3);
        await(() -> prompt() != null);
        // With the installed package unchanged, the check reports that the app is already the
        // latest version.
        assertEquals("已经是最新版本", ((TextView) prompt().findViewById(R.id.message)).getText().toString());
        prompt().findViewById(R.id.confirm_btn).performClick();

        // an older app on the phone, signed with the key the backend's package is signed with
        PackageManager pm = main.getPackageManager();
        Signature key = signer(BackendServer.class.getResourceAsStream("/backend/hft/version/hft.apk"));
        PackageInfo installed = shadowOf(pm).getInternalMutablePackageInfo(main.getPackageName());
        // The installed package is set to versionCode 0 and given the same certificate as the
        // backend's APK.
        installed.versionCode = 0;
        installed.signatures = new Signature[] {key};
        // Mounted external storage and a created parent directory of CommonUtil.fileTitle are in
        // place before the update is confirmed.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        new File(CommonUtil.fileTitle).getParentFile().mkdirs();
        PackageInfo archive = new PackageInfo();
        archive.packageName = main.getPackageName();
        archive.signatures = new Signature[] {key};
        // Archive info is registered for the path fileTitle plus heifeitong.apk. Inspecting that
        // file reports the app's package name and the backend certificate.
        shadowOf(pm).setPackageArchiveInfo(new File(CommonUtil.fileTitle + "heifeitong.apk").getAbsolutePath(), archive);

        ShadowDialog.reset();
        tapRow(3);
        await(() -> prompt() != null);
        assertEquals("最新版本：V1.0", ((TextView) prompt().findViewById(R.id.dia_title_tex)).getText().toString());
        prompt().findViewById(R.id.confirm_btn).performClick();
        // The install must be an ACTION_VIEW intent with the APK MIME type, pointing at a file
        // that is not empty.
        await(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent install = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(new File(install.getData().getPath()).length() > 0);
    }

    @Test
    public void updatePromptOnStartCanBeDeclinedForGood() throws Exception {
        // The version code is lowered before MainActivity is built, so the update prompt appears
        // at start without tapping any row.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).versionCode = 0;
        mainOnMoreTab();
        await(() -> prompt() != null);
        View remember = prompt().findViewById(R.id.update_check);
        assertEquals(View.VISIBLE, remember.getVisibility());
        // Ticking update_check and then cancelling stores "1" under the versionCode preference.
        remember.performClick();
        prompt().findViewById(R.id.cancel_btn).performClick();
        assertEquals("1", SharedPreferencesUtils.getString(main, "versionCode", ""));
    }

    @Test
    public void leaveMessageChecksAndPost() throws Exception {
        mainOnMoreTab();
        Activity form = row(4);
        // Each failed check shows its own toast: empty message, bad phone number, bad email, then
        // an offline network failure. The online attempt succeeds and finishes the form, and index
        // 1 of the recorded leaveMessage.do posts is checked.
        View send = form.findViewById(R.id.online_tijiao);
        send.performClick();
        assertEquals("留言板不能为空", toast());
        ((EditText) form.findViewById(R.id.ac_online_message_edit)).setText("希望增加更多充值网点");
        ((EditText) form.findViewById(R.id.ac_online_message_phone_edit)).setText("1234");
        send.performClick();
        assertEquals("请输入正确格式的手机号", toast());
        ((EditText) form.findViewById(R.id.ac_online_message_phone_edit)).setText("13800000000");
        ((EditText) form.findViewById(R.id.ac_online_message_email)).setText("not-an-address");
        send.performClick();
        assertEquals("请输入正确格式的邮箱号", toast());
        ((EditText) form.findViewById(R.id.ac_online_message_email)).setText("user@example.com");
        backend.offline = true;
        send.performClick();
        await(() -> toast().equals("网络连接失败,请检查网络"));
        backend.offline = false;
        send.performClick();
        await(() -> toast().equals("留言成功"));
        assertTrue(form.isFinishing());
        assertEquals("希望增加更多充值网点", backend.posts.get("/hft/user/leaveMessage.do").get(1).get("message"));
    }

    @Test
    public void aboutUsTextAndCall() throws Exception {
        mainOnMoreTab();
        backend.offline = true;
        // Even while offline the about text must become non-empty. Online it must begin with the
        // backend's text.
        Activity offline = row(5);
        await(() -> text(offline, R.id.about_us_tex).length() > 0);
        backend.offline = false;
        Activity about = row(5);
        await(() -> text(about, R.id.about_us_tex).startsWith("本应用提供"));
        // The phone button opens a prompt. After its cancel_btn is clicked, an ACTION_CALL intent
        // with a data URI is expected.
        about.findViewById(R.id.ac_aboutus_phone).performClick();
        prompt().findViewById(R.id.cancel_btn).performClick();
        Intent call = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertNotNull(call.getData());
    }
}
