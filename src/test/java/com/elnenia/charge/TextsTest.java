/*
 * Robolectric tests that open the agreement and about screens and check what they show: the
 * agreement texts are compared with the server's stored texts object, and the about page with a
 * fixed URL. The agreement checks poll with waitFor instead of asserting at once, because the
 * clause text comes from the server's store. The about check reads the title and the WebView's
 * last loaded URL straight after launch.
 */
package com.elnenia.charge;

import android.content.Intent;
import android.widget.TextView;

import com.elnenia.charge.activity.AboutWeActivity;
import com.elnenia.charge.activity.MonthTextActivity;
import com.elnenia.charge.activity.UserDealActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The user agreement, the agreement texts by flag, and the about page. */
@RunWith(RobolectricTestRunner.class)
public class TextsTest extends AppTestBase {

    /**
     * Both UserDealActivity and MonthTextActivity put their agreement text in tv_use_clause. A
     * layout whose view by that id is not a TextView throws ClassCastException here.
     */
    private static String clause(android.app.Activity activity) {
        return ((TextView) activity.findViewById(R.id.tv_use_clause)).getText().toString();
    }

    @Test
    public void meTabOpensUserAgreement() throws Exception {
        signIn("u1001", "unionid-alice");
        MainActivity main = launch(MainActivity.class, null);
        main.findViewById(R.id.ll_main_me).performClick();
        // Runs what the tab click posted to the main looper before the user-deal row is clicked.
        ShadowLooper.idleMainLooper();
        main.findViewById(R.id.ll_user_deal).performClick();
        // The click only starts an intent. The test reads it back to check its target, then
        // launches UserDealActivity itself with that same intent.
        Intent intent = nextStarted();
        assertEquals(UserDealActivity.class.getName(), intent.getComponent().getClassName());

        final UserDealActivity deal = launch(UserDealActivity.class, intent);
        final String statement = server.store.getJSONObject("texts").getString("statement");
        waitFor(() -> statement.equals(clause(deal)));
        assertEquals("用户协议", deal.getNavbar().getNavbarCentreTv().getText().toString());
    }

    @Test
    public void agreementTextFollowsFlag() throws Exception {
        // Each pair is the flag extra and its key in the server's texts object; login shares
        // statement with the user-agreement screen.
        String[][] cases = {{"month", "month_agreement"}, {"vip", "vip_agreement"}, {"login", "statement"}};
        for (String[] c : cases) {
            Intent intent = new Intent(app(), MonthTextActivity.class).putExtra("flag", c[0]);
            final MonthTextActivity text = launch(MonthTextActivity.class, intent);
            final String expected = server.store.getJSONObject("texts").getString(c[1]);
            waitFor(() -> expected.equals(clause(text)));
        }
    }

    @Test
    public void aboutShowsItsPage() {
        AboutWeActivity about = launch(AboutWeActivity.class, null);
        assertEquals("关于我们", about.getNavbar().getNavbarCentreTv().getText().toString());
        // The URL is fixed, so it is compared right after launch with no waiting.
        assertEquals("https://www.about-page.example",
                shadowOf((android.webkit.WebView) about.findViewById(R.id.wv_about_we)).getLastLoadedUrl());
    }
}
