/*
 * Drives MainActivity under Robolectric through the game page: EgretNativeAndroid.current() gives
 * the runtime, callNative plays a call from the game, and sentToPage lists what the app sent back
 * as "name:value" strings. Tests cover the content view's layering, login and token delivery, and
 * the orders and role reports handed to the Aimiplay SDK classes. They also cover the clipboard,
 * cache clearing, opening a link, the quit dialog and the SDK's own events. The SDK classes used
 * here answer by posting to the main looper, so most steps idle it before asserting.
 */
package com.velrevik.mitang588;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.aimiplay.sdk.AimiSdkAccount;
import com.aimiplay.sdk.AimiSdkPay;
import com.aimiplay.sdk.AimiplaySdk;
import com.aimiplay.sdk.base.AimiPayParams;
import com.aimiplay.sdk.base.AimiRoleData;
import com.aimiplay.sdk.platform.AimiSdkResultListener;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Saved before the activity starts so restore can put it back after each test.
     */
    private Thread.UncaughtExceptionHandler handler;
    private MainActivity activity;
    private EgretNativeAndroid page;

    @Before
    public void start() {
        // Bugly makes itself the default handler; an uncaught exception would then end the test JVM.
        handler = Thread.getDefaultUncaughtExceptionHandler();
        // setup takes the activity through create, start and resume; idle then runs whatever was
        // posted to the main looper during that.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        page = EgretNativeAndroid.current();
    }

    @After
    public void restore() {
        Thread.setDefaultUncaughtExceptionHandler(handler);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Children of the content view in the order they were added: 0 is the runtime's root layout, 1
     * the background image and 2 the status text, as the first test asserts.
     */
    private View shown(int index) {
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(index);
    }

    /**
     * Returns what follows the prefix in the first "setLoginToken:" message, or null when none has
     * been sent yet; the waiting test relies on that null.
     */
    private String loginToken() {
        for (String sent : page.sentToPage()) {
            if (sent.startsWith("setLoginToken:")) {
                return sent.substring("setLoginToken:".length());
            }
        }
        return null;
    }

    @Test
    public void startLoadsTheGamePageUnderTheLoadingBackground() {
        assertSame(page.getRootFrameLayout(), shown(0));
        assertEquals(R.drawable.login_bg, shadowOf(((ImageView) shown(1)).getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, shown(1).getVisibility());
        assertEquals("正在为您检查更新...", ((TextView) shown(2)).getText().toString());
        // Only the page address up to the v= query is fixed; the value after v= is not checked.
        assertTrue(page.getUrl(), page.getUrl().startsWith("https://fscdn.example/app141/index_zy.html?v="));
    }

    @Test
    public void loginHidesTheBackgroundAndSendsTheToken() {
        page.callNative("initSdk", "");
        idle();
        // The token has three comma-separated parts, and the third is the username, which the
        // login answer gives as "guest".
        String[] token = loginToken().split(",");
        assertEquals(3, token.length);
        assertEquals("guest", token[2]);
        // Both views must be GONE, not merely INVISIBLE.
        assertEquals(View.GONE, shown(1).getVisibility());
        assertEquals(View.GONE, shown(2).getVisibility());
    }

    @Test
    public void loginAskedBeforeTheSdkIsInitialisedWaitsForIt() {
        // Only create runs and nothing is idled, so the SDK's init answer is still queued; initSdk
        // must therefore send no token until idle runs that answer and the login that follows it.
        Robolectric.buildActivity(MainActivity.class).create();
        // Read again so the calls go to the runtime of the newly created activity.
        page = EgretNativeAndroid.current();
        page.callNative("initSdk", "");
        assertEquals(null, loginToken());
        idle();
        assertEquals(3, loginToken().split(",").length);
    }

    @Test
    public void updateContentShowsTheMessage() {
        page.callNative("updateContent", "资源下载中");
        assertEquals("资源下载中", ((TextView) shown(2)).getText().toString());
    }

    @Test
    public void payHandsTheOrderToTheSdkAndBadJsonPaysNothing() {
        // The order JSON carries price, buyNum, prodId, productName, a nested orderid with sign
        // and order_id, extension and roleName.
        page.callNative("onPay", "{\"price\":\"6\",\"buyNum\":2,\"prodId\":\"p1\",\"productName\":\"gems\","
                + "\"orderid\":{\"sign\":\"s1\",\"order_id\":\"o1\"},\"extension\":\"ext\",\"roleName\":\"hero\"}");
        idle();
        AimiPayParams order = AimiSdkPay.getInstance().getLastOrder();
        Map<String, Object> data = order.getDataMap();
        // Mapping traced: price "6" gives amount "6", buyNum 2 gives count as the int 2, sign
        // gives paytoken, and order_id joined to extension with '#' gives "o1#ext". gameCount 0,
        // balance "0" and partyName "无" are fixed values.
        assertEquals("6", data.get("amount"));
        assertEquals(2, data.get("count"));
        assertEquals(0, data.get("gameCount"));
        assertEquals("p1", data.get("productid"));
        assertEquals("s1", data.get("paytoken"));
        assertEquals("o1#ext", data.get("remarks"));
        assertEquals("hero", data.get("rolename"));
        assertEquals("0", data.get("balance"));
        assertEquals("无", data.get("partyName"));

        // Unparseable JSON must reach no pay call, so the last order stays the very same object.
        page.callNative("onPay", "not json");
        idle();
        assertSame(order, AimiSdkPay.getInstance().getLastOrder());
    }

    @Test
    public void roleReportsCarryTheirTypeAndEmptyDataIsSkipped() {
        // The list belongs to a single account instance and keeps entries across tests, so counts
        // are taken relative to its size beforehand.
        List<AimiRoleData> submitted = AimiSdkAccount.getInstance().getSubmitted();
        int before = submitted.size();
        String role = "{\"roleId\":\"r1\",\"roleName\":\"hero\",\"serverid\":\"s9\",\"roleLevel\":\"12\",\"vip\":\"3\"}";
        page.callNative("onCreateRole", role);
        page.callNative("onLogin", role);
        page.callNative("onLevelUp", role);
        // The empty payload must be skipped, so only three of the four calls are recorded.
        page.callNative("onLevelUp", "");
        assertEquals(before + 3, submitted.size());
        // roleType runs 1, 2, 3 in the order create role, login, level up.
        for (int i = 0; i < 3; i++) {
            Map<String, String> data = submitted.get(before + i).getDataMap();
            assertEquals(String.valueOf(i + 1), data.get("roleType"));
            assertEquals("r1", data.get("roleId"));
            assertEquals("s9", data.get("serverId"));
            assertEquals("12", data.get("level"));
            assertEquals("3", data.get("vip"));
            // zs "0", job "无" and friendList "[]" are fixed values, not taken from the role JSON.
            assertEquals("0", data.get("zs"));
            assertEquals("无", data.get("job"));
            assertEquals("[]", data.get("friendList"));
        }
    }

    @Test
    public void copyTextFillsTheClipboard() {
        page.callNative("copyText", "ABC-123");
        idle();
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        assertEquals("ABC-123", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void clearAppCacheDeletesTheCacheAndRestartsASecondLater() throws Exception {
        // The file sits two levels below the cache folder, so clearing must remove a folder tree
        // that is not empty.
        File cache = new File(page.config.cachePath);
        File cached = new File(cache, "res/main.js");
        assertTrue(cached.getParentFile().mkdirs() && cached.createNewFile());
        page.callNative("clearAppCache", "");
        assertFalse(cache.exists());
        // The restart ends the process: it is only checked to be scheduled, never run here.
        assertEquals(SystemClock.uptimeMillis() + 1000,
                shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis());
    }

    @Test
    public void openUrlStartsAView() {
        page.callNative("openUrl", "https://example.com/notice");
        // getNextStartedActivity gives the intent the activity passed to startActivity.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("https://example.com/notice"), intent.getData());
    }

    @Test
    public void quitGameAndTheBackKeyAskBeforeQuitting() {
        page.callNative("quitGame", "");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("确认退出游戏吗？", shadowOf(dialog).getMessage().toString());
        assertEquals("退出", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // The negative button must close the dialog without finishing the activity.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());

        // A back key ACTION_DOWN alone must bring up the dialog; assertNotSame shows a new dialog
        // is built for each request.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
        AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(dialog, asked);
        assertTrue(asked.isShowing());
        assertEquals("确认退出游戏吗？", shadowOf(asked).getMessage().toString());
    }

    @Test
    public void sdkEventsReachThePlayer() {
        page.callNative("initSdk", "");
        idle();
        // The listener the activity gave to init; events are played to it directly, as if the SDK
        // raised them.
        AimiSdkResultListener sdk = AimiplaySdk.getInstance().getListener();
        // Code 8 must show the background again and send "phoneLogout:phoneLogout" to the page.
        sdk.onResult(8, "logout");
        idle();
        assertEquals(View.VISIBLE, shown(1).getVisibility());
        assertTrue(page.sentToPage().contains("phoneLogout:phoneLogout"));

        // Switch-account codes 27, 28 and 29 each give a different toast, shown without idling.
        // onResult -10003 gives the error toast and 5 the failure toast, each with the SDK's
        // message appended.
        sdk.onSwitchAccountResult(27, null, "");
        assertEquals("切换账号重新登录成功", ShadowToast.getTextOfLatestToast());
        sdk.onSwitchAccountResult(28, null, "");
        assertEquals("切换账号成功", ShadowToast.getTextOfLatestToast());
        sdk.onSwitchAccountResult(29, null, "");
        assertEquals("切换账号失败", ShadowToast.getTextOfLatestToast());
        sdk.onResult(-10003, "timeout");
        assertEquals("登录出错：timeout", ShadowToast.getTextOfLatestToast());
        sdk.onResult(5, "denied");
        assertEquals("登录失败：denied", ShadowToast.getTextOfLatestToast());
    }
}
