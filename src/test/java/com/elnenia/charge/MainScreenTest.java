/*
 * Drives the main screen for several seeded users. The main helper launches it and waits until at
 * least two new requests have reached the server, then settles the looper so their answers are
 * applied. On top of that, the tests check the start checks and the push alias, the tab switching,
 * the start-up redirects and dialogs, and the Back double-press timer. They also cover the upgrade
 * download, the camera permission asked again until refused for good, and the Discounts and Me
 * tabs. Tests that change the server store put the old values back in finally blocks so later
 * tests see the seed data.
 */
package com.elnenia.charge;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.elnenia.charge.activity.BindPhoneActivity;
import com.elnenia.charge.activity.BuyMainActivity;
import com.elnenia.charge.activity.ChargeRecordActivity;
import com.elnenia.charge.activity.EditActivity;
import com.elnenia.charge.activity.GiveMoneyActivity;
import com.elnenia.charge.activity.MineCardActivity;
import com.elnenia.charge.activity.MineTicketActivity;
import com.elnenia.charge.activity.RechargeActivity;
import com.elnenia.charge.activity.RechargeRecordActivity;
import com.elnenia.charge.activity.Repair2Activity;
import com.elnenia.charge.activity.UserDealActivity;
import com.elnenia.charge.server.ChargeServer;
import com.elnenia.charge.utils.ToolsUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;

import cn.jpush.android.api.JPushInterface;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends AppTestBase {

    /** The main screen as the signed-in user sees it once its start requests are answered. */
    static MainActivity main(String userid, String unionid) throws Exception {
        // The count is taken after sign-in and before launch, so only requests from this launch
        // are waited for; settle then lets their answers reach the views.
        signIn(userid, unionid);
        int sent = server.received.size();
        MainActivity main = launch(MainActivity.class, null);
        waitFor(() -> server.received.size() >= sent + 2);
        settle();
        return main;
    }

    static String title(MainActivity main) {
        // Reads the navbar's centre text, which changes with the tab.
        return main.getNavbar().getNavbarCentreTv().getText().toString();
    }

    @Test
    public void startChecksTheVersionAndSetsThePushAlias() throws Exception {
        // The static alias is cleared first, so the check below sees the value set by this launch
        // and not one left by an earlier test.
        JPushInterface.alias = null;
        main("u1001", "unionid-alice");
        ChargeServer.Request check = server.last("login/checkversion");
        // The app reports version code 12 and name 1.3.8; the server's stored code is compared
        // with these.
        assertEquals("12", check.get("versioncode"));
        assertEquals("1.3.8", check.get("versionname"));
        assertEquals("u1001", server.last("login/bindphonestatus").get("userid_locked"));
        // A current version and a bound phone mean no dialog opens and no screen starts.
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(nextStarted());
        assertEquals("c65f2500abdedceb063532be6e636f7f", JPushInterface.alias);
    }

    @Test
    public void tabsSwapTheFragmentAndTitle() throws Exception {
        MainActivity main = main("u1001", "unionid-alice");
        FragmentManager fragments = main.getSupportFragmentManager();
        View right = main.findViewById(R.id.iv_navbar_right);
        // The scan tab is selected at start, and the right-hand navbar icon is hidden on it.
        assertEquals("扫码充电", title(main));
        assertEquals(View.GONE, right.getVisibility());

        main.findViewById(R.id.ll_main_discounts).performClick();
        settle();
        assertEquals("优惠", title(main));
        // Switching tabs hides the previous fragment instead of removing it, so each tag can still
        // be found.
        assertTrue(fragments.findFragmentByTag("discounts").isVisible());
        assertTrue(fragments.findFragmentByTag("scan").isHidden());

        main.findViewById(R.id.ll_main_me).performClick();
        settle();
        assertEquals("我", title(main));
        // Only the Me tab shows the right-hand icon, and tapping it opens the edit screen.
        assertEquals(View.VISIBLE, right.getVisibility());
        assertTrue(fragments.findFragmentByTag("person").isVisible());
        assertTrue(fragments.findFragmentByTag("discounts").isHidden());
        right.performClick();
        assertEquals(EditActivity.class.getName(), nextStarted().getComponent().getClassName());

        main.findViewById(R.id.ll_scan_charge).performClick();
        settle();
        assertEquals("扫码充电", title(main));
        assertEquals(View.GONE, right.getVisibility());
        assertTrue(fragments.findFragmentByTag("scan").isVisible());
        assertTrue(fragments.findFragmentByTag("person").isHidden());
    }

    @Test
    public void userWithoutPhoneIsSentToBindIt() throws Exception {
        // This user's seed data has no phone, so the start-up check sends them to bind one.
        main("u1002", "unionid-bob");
        assertEquals(BindPhoneActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void carCampaignDialogOpensThePurchase() throws Exception {
        // This user's start-up answers bring up the car campaign dialog; tapping its image starts
        // the purchase and closes the dialog.
        main("u1003", "unionid-carol");
        Dialog car = ShadowDialog.getLatestDialog();
        assertTrue(car.isShowing());
        car.findViewById(R.id.car_iv).performClick();
        assertEquals(BuyMainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertFalse(car.isShowing());
    }

    @Test
    public void backAsksOnceMoreWithinThreeSeconds() throws Exception {
        final MainActivity main = main("u1001", "unionid-alice");
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // Time is taken before the press, so the wait below can be measured against three seconds.
        long pressed = System.currentTimeMillis();
        main.dispatchKeyEvent(back);
        settle();
        assertEquals("再按一次退出程序", latestToast());
        // a second Back while this is set would end the JVM (exitApp)
        final Field pending = MainActivity.class.getDeclaredField("exitPending");
        pending.setAccessible(true);
        // The flag clears on its own timer, and the test polls it instead of sleeping.
        waitFor(() -> !pending.getBoolean(main));
        // 2990 rather than 3000 allows a few milliseconds of timer slack.
        assertTrue(System.currentTimeMillis() - pressed >= 2990);
        // Once the window has passed, Back only prompts again: two toasts in all, and the activity
        // keeps running.
        main.dispatchKeyEvent(back);
        settle();
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(main.isFinishing());
    }

    /** The main screen finds a newer version and the user takes it: the download's dialog. */
    private static Dialog upgrade() throws Exception {
        // Code 13 is above the app's 12, so the start-up check offers an upgrade; the finally
        // block restores 12 even if the launch fails.
        server.store.getJSONObject("version").put("code", 13);
        try {
            main("u1001", "unionid-alice");
        } finally {
            server.store.getJSONObject("version").put("code", 12);
        }
        AlertDialog upgrade = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("版本升级", shadowOf(upgrade).getTitle().toString());
        // The positive button starts the download, and idling the main looper lets its dialog
        // appear so it can be returned.
        upgrade.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void upgradeDownloadsTheApkAndDropsOneNotSignedAsThisApp() throws Exception {
        // Mounted storage lets the download run to the end.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        final Dialog download = upgrade();
        // After the dialog closes, the APK was requested, but no file remains under upgrade_apk
        // and nothing is started to install it.
        waitFor(() -> !download.isShowing());
        assertNotNull(server.last("file/app-release.apk"));
        assertFalse(new File(ToolsUtil.getDownloadDir(), "upgrade_apk").exists());
        assertNull(nextStarted());
    }

    @Test
    public void upgradeWithoutStorageClosesTheDialogAndSaysSo() throws Exception {
        // Without mounted storage, the download dialog closes and a failure toast is shown.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        final Dialog download = upgrade();
        waitFor(() -> !download.isShowing());
        settle();
        assertEquals("下载更新失败,请重试", latestToast());
        assertNull(nextStarted());
    }

    @Test
    public void permissionDeniedForGoodIsNotAskedForAgain() throws Exception {
        // Denying the camera makes the launch ask for it.
        shadowOf(app()).denyPermissions(Manifest.permission.CAMERA);
        signIn("u1001", "unionid-alice");
        MainActivity main = launch(MainActivity.class, null);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, shadowOf(main).getLastRequestedPermission().requestedPermissions);
        // Android's answer to the request: the camera denied
        Intent denied = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{Manifest.permission.CAMERA})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{PackageManager.PERMISSION_DENIED});
        ShadowPackageManager packages = shadowOf(main.getPackageManager());
        // While a rationale may be shown, a denial leads the app to ask once more.
        packages.setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        // Robolectric sends the permission request as a started activity for result; the denial is
        // fed back through receiveResult with that request's Intent.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, denied);
        ShadowActivity.IntentForResult again = shadowOf(main).getNextStartedActivityForResult();
        assertNotNull(again);
        // "don't ask again" ticked: Android denies at once and has no rationale to show
        packages.setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, false);
        shadowOf(main).receiveResult(again.intent, Activity.RESULT_OK, denied);
        // Once the rationale is gone, the app does not ask a third time.
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        settle();
        // Two toasts over both denials, the last asking the user to grant the permission.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("请同意相关授权", latestToast());
    }

    @Test
    public void discountsTabShowsTheCountsAndOpensTheLists() throws Exception {
        final MainActivity main = main("u1001", "unionid-alice");
        main.findViewById(R.id.ll_main_discounts).performClick();
        // The counts come from the server after the tab opens, so both are polled together; this
        // user has 2 cards and 3 coupons.
        waitFor(() -> "(2)".equals(text(main, R.id.tv_card_nums)) && "(3)".equals(text(main, R.id.tv_ticket_nums)));
        main.findViewById(R.id.rl_mine_card).performClick();
        assertEquals(MineCardActivity.class.getName(), nextStarted().getComponent().getClassName());
        main.findViewById(R.id.rl_mine_ticket).performClick();
        assertEquals(MineTicketActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void emptyDiscountsToastInsteadOfOpening() throws Exception {
        final MainActivity main = main("u1002", "unionid-bob");
        // Takes the bind-phone start off the queue first, so the final null check only covers the
        // taps below.
        nextStarted();
        main.findViewById(R.id.ll_main_discounts).performClick();
        waitFor(() -> "(0)".equals(text(main, R.id.tv_card_nums)) && "(0)".equals(text(main, R.id.tv_ticket_nums)));
        main.findViewById(R.id.rl_mine_card).performClick();
        settle();
        assertEquals("您的卡包是空的！", latestToast());
        main.findViewById(R.id.rl_mine_ticket).performClick();
        settle();
        assertEquals("您还没有优惠券！", latestToast());
        assertNull(nextStarted());
    }

    @Test
    public void meTabShowsTheWalletAndItsBanner() throws Exception {
        final MainActivity main = main("u1001", "unionid-alice");
        main.findViewById(R.id.ll_main_me).performClick();
        // The price is polled as a sign that the wallet answer has been applied; the other fields
        // are checked after it.
        waitFor(() -> "23.5".equals(text(main, R.id.price)));
        assertEquals("小艾", text(main, R.id.tv_me_phone));
        assertEquals("5.0", text(main, R.id.tv_me_balance));
        assertEquals("120", text(main, R.id.jf));
        assertEquals(View.VISIBLE, main.findViewById(R.id.iv_vip_icon).getVisibility());
        assertEquals("会员充电享9折", text(main, R.id.tv_discounts_first));
        assertEquals("每周六3小时内免费充电", text(main, R.id.tv_discounts_second));
        // The banner's first child holds one view per page; two pages, each tapped to open its
        // screen.
        ViewGroup pages = (ViewGroup) ((ViewGroup) main.findViewById(R.id.banner)).getChildAt(0);
        assertEquals(2, pages.getChildCount());
        pages.getChildAt(0).performClick();
        assertEquals(GiveMoneyActivity.class.getName(), nextStarted().getComponent().getClassName());
        pages.getChildAt(1).performClick();
        assertEquals(BuyMainActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void meTabWithoutNicknameOrMembership() throws Exception {
        // Blanking the nickname makes the row fall back to the stored username; the finally block
        // puts the seed nickname back.
        JSONObject bob = server.store.getJSONArray("users").getJSONObject(1);
        bob.put("nickname", "");
        app().getSharedPreferences("settings", 0).edit().putString("username", "13700137002").commit();
        final MainActivity main;
        try {
            main = main("u1002", "unionid-bob");
            main.findViewById(R.id.ll_main_me).performClick();
            waitFor(() -> "0.5".equals(text(main, R.id.price)));
        } finally {
            bob.put("nickname", "阿博");
        }
        assertEquals("13700137002", text(main, R.id.tv_me_phone));
        assertEquals("0.0", text(main, R.id.tv_me_balance));
        // Non-members get the VIP icon INVISIBLE, which keeps its space, while the card row and
        // second discount line are GONE.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.iv_vip_icon).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.rl_card_one).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.tv_discounts_second).getVisibility());
    }

    @Test
    public void meTabRowsOpenTheirScreensAndDial() throws Exception {
        // The sq number is saved before launch, so the sq row dials it while qg dials its fixed
        // number.
        app().getSharedPreferences("settings", 0).edit().putString("sq", "0571-88880001").commit();
        MainActivity main = main("u1001", "unionid-alice");
        main.findViewById(R.id.ll_main_me).performClick();
        settle();
        // rows[i] must open screens[i]; the two arrays are kept in the same order.
        int[] rows = {R.id.rl_me_recharge, R.id.rl_recharge_record, R.id.rl_charge_record, R.id.rl_about_me, R.id.ll_user_deal};
        Class<?>[] screens = {RechargeActivity.class, RechargeRecordActivity.class, ChargeRecordActivity.class,
                Repair2Activity.class, UserDealActivity.class};
        for (int i = 0; i < rows.length; i++) {
            main.findViewById(rows[i]).performClick();
            assertEquals(screens[i].getName(), nextStarted().getComponent().getClassName());
        }
        // The expense-record row only toasts.
        main.findViewById(R.id.rl_expense_record).performClick();
        settle();
        assertEquals("该功能暂未上线！", latestToast());
        main.findViewById(R.id.qg).performClick();
        Intent dial = nextStarted();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:400-123-4567", dial.getDataString());
        main.findViewById(R.id.sq).performClick();
        assertEquals("tel:0571-88880001", nextStarted().getDataString());
    }

    @Test
    public void switchingBackToATabLoadsItAgain() throws Exception {
        final MainActivity main = main("u1003", "unionid-carol");
        main.findViewById(R.id.ll_main_discounts).performClick();
        waitFor(() -> "(1)".equals(text(main, R.id.tv_ticket_nums)));
        main.findViewById(R.id.ll_main_me).performClick();
        waitFor(() -> "100.0".equals(text(main, R.id.price)));
        JSONObject carol = server.store.getJSONArray("users").getJSONObject(2);
        // put returns the old coupons array, which is kept so the finally block can restore it.
        Object coupons = carol.put("coupons", new JSONArray());
        // Balance is stored in fen: 20000 / 100 shows as "200.0", as 10000 showed "100.0".
        carol.put("balance", 20000);
        try {
            // Seeing the changed values after switching back proves each tab fetches its data
            // again instead of keeping the first answer.
            main.findViewById(R.id.ll_main_discounts).performClick();
            waitFor(() -> "(0)".equals(text(main, R.id.tv_ticket_nums)));
            main.findViewById(R.id.ll_main_me).performClick();
            waitFor(() -> "200.0".equals(text(main, R.id.price)));
        } finally {
            carol.put("coupons", coupons);
            carol.put("balance", 10000);
        }
    }
}
