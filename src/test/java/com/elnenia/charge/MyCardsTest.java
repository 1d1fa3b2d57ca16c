/*
 * Robolectric tests of the user's cards: the counts on the main screen's discounts tab, the
 * MineCardActivity summary, the ShowCardActivity list with first-buy pricing, and buying a card
 * from CardDetailsActivity by WeChat and by Alipay. cardList clears the recorded requests and
 * waits for getusercard, so each list reflects the store at that moment. Purchases add to the
 * shared store, so the Alipay test removes the card it bought.
 */
package com.elnenia.charge;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.elnenia.charge.activity.CardDetailsActivity;
import com.elnenia.charge.activity.MineCardActivity;
import com.elnenia.charge.activity.ShowCardActivity;
import com.elnenia.charge.server.ChargeServer;
import com.elnenia.charge.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MyCardsTest extends PayTestBase {

    /** The rows of the card list (ShowCardActivity) once getusercard has answered. */
    private static ListView cardList() throws Exception {
        // Clearing first makes the wait below match this screen's getusercard and not one sent
        // earlier.
        server.received.clear();
        ShowCardActivity show = launch(ShowCardActivity.class, null);
        waitForRequest("money/getusercard");
        // rows lays the list out so getChildAt returns its rows.
        return rows(show, R.id.lv_card_list);
    }

    /** Taps a card of the list: the Intent for CardDetailsActivity. */
    private static Intent pick(ListView list, int row) {
        // The row number serves as both position and id.
        list.performItemClick(list.getChildAt(row), row, row);
        return nextStarted();
    }

    @Test
    public void discountsTabOpensMyCardsWhichOpensTheCardList() throws Exception {
        signIn("u1001", "unionid-alice");
        MainActivity main = discountsTab();
        assertEquals("(2)", text(main, R.id.tv_card_nums));
        main.findViewById(R.id.rl_mine_card).performClick();
        Intent next = nextStarted();
        assertEquals(MineCardActivity.class.getName(), next.getComponent().getClassName());

        // The main screen already sent getusercard; clearing makes the wait match the card
        // screen's own request.
        server.received.clear();
        MineCardActivity cards = launch(MineCardActivity.class, next);
        waitForRequest("money/getusercard");
        assertEquals(View.GONE, cards.findViewById(R.id.ll_nohave_card).getVisibility());
        assertEquals("15.0", text(cards, R.id.tv_card_price));
        assertEquals("每月可充电60小时", text(cards, R.id.tv_card_des));
        assertEquals("2024.06.01-2024.06.30", text(cards, R.id.tv_effective_dates));
        assertEquals("9.9", text(cards, R.id.tv_vip_price));

        cards.findViewById(R.id.rl_buy_card).performClick();
        assertEquals(ShowCardActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    /** Bob has no card and no coupon: the tab says so and opens nothing; his card screen shows the no-card view. */
    @Test
    public void emptyWalletOpensNothing() throws Exception {
        signIn("u1002", "unionid-bob");
        MainActivity main = discountsTab();
        assertEquals("(0)", text(main, R.id.tv_card_nums));
        main.findViewById(R.id.rl_mine_card).performClick();
        settle();
        assertEquals("您的卡包是空的！", latestToast());
        main.findViewById(R.id.rl_mine_ticket).performClick();
        settle();
        assertEquals("您还没有优惠券！", latestToast());
        // Neither tap opened a screen; discountsTab had already drained what the main screen
        // opened.
        assertNull(nextStarted());

        MineCardActivity cards = launch(MineCardActivity.class, null);
        waitForRequest("money/getusercard");
        assertEquals(View.VISIBLE, cards.findViewById(R.id.ll_nohave_card).getVisibility());
        assertEquals(View.GONE, cards.findViewById(R.id.rl_month_card).getVisibility());
    }

    /**
     * Carol, who has never bought a card, sees every card at its first-buy price, in yuan; a row opens
     * its details, where WeChat is the default way and the order is in fen; WeChat's result is checked
     * with login/checkwxpay; once the card order is paid she has the card and the list shows the plain price.
     */
    @Test
    public void cardListOpensACardBoughtByWeChat() throws Exception {
        signIn("u1003", "unionid-carol");
        // The store is shared with the server's thread, so it is changed under its lock; Carol
        // gets a copy of Alice's first card and a second copy turned into card k8, type 2, priced
        // 4000 fen with a first-buy price of 2990.
        synchronized (server.store) {
            JSONArray users = server.store.getJSONArray("users");
            JSONObject k1 = users.getJSONObject(0).getJSONArray("cards").getJSONObject(0);
            users.getJSONObject(2).getJSONArray("cards").fluentAdd(k1.clone()).fluentAdd(((JSONObject) k1.clone()).fluentPut("ucid", "k8")
                    .fluentPut("card_type", "2").fluentPut("description_c", "天天充电季卡").fluentPut("money", "4000").fluentPut("uprice", "2990"));
        }
        ListView list = cardList();
        assertEquals(2, list.getChildCount());
        View row = list.getChildAt(1);
        assertEquals("天天充电季卡", text(row, R.id.tv_card_des1));
        assertEquals("2024.06.01-2024.06.30", text(row, R.id.tv_effective_date7));
        assertEquals("首购价 ¥", text(row, R.id.tv_first_buy));
        // Prices are kept in fen: uprice 2990 shows as 29.90 and money 4000 as ¥40.00.
        assertEquals("29.90", text(row, R.id.tv_first_price));
        assertEquals("¥40.00", text(row, R.id.tv_card_original1));

        Intent details = pick(list, 1);
        assertEquals(CardDetailsActivity.class.getName(), details.getComponent().getClassName());
        // Nine extras go to the details screen; had is 0 because Carol has not bought the card.
        assertEquals(9, details.getExtras().size());
        assertEquals("k8", details.getStringExtra("cid"));
        assertEquals("0", details.getStringExtra("had"));

        CardDetailsActivity card = launch(CardDetailsActivity.class, details);
        assertEquals("天天充电季卡", text(card, R.id.tv_des9));
        assertEquals("29.90", text(card, R.id.tv_first_coast9));
        assertEquals("29.90", text(card, R.id.tv_all_pay));
        // WeChat is selected without any tap.
        assertTrue(card.findViewById(R.id.iv_wechat_pay9).isSelected());

        // Set to 4 here and then waited for as 1, so placing the card order must itself set
        // payType.
        WXPayEntryActivity.payType = "4";
        card.findViewById(R.id.rl_confirm_pay9).performClick();
        ChargeServer.Request order = waitForRequest("WxpayAPI/getWXpay.php");
        assertEquals("unionid-carol", order.get("unionId"));
        assertEquals("2990", order.get("money"));
        // The card order's desc carries the card id, k8.
        assertEquals("1@买卡@k8", order.get("desc"));
        waitFor(() -> "1".equals(WXPayEntryActivity.payType));
        String number = awaitOrder(0);

        launch(WXPayEntryActivity.class, weChatPayResult(BaseResp.ErrCode.ERR_OK));
        // A card payment is checked with login/checkwxpay by unionId, not with pay/check_pay by
        // order number.
        assertEquals("unionid-carol", waitForRequest("login/checkwxpay").get("unionId"));
        assertEquals("支付失败", latestToast());

        server.markPaid(number);
        server.received.clear();
        ShadowToast.reset();
        launch(WXPayEntryActivity.class, weChatPayResult(BaseResp.ErrCode.ERR_OK));
        waitForRequest("login/checkwxpay");
        // With the order paid, the second answer gives a single toast.
        assertEquals(1, ShadowToast.shownToastCount());

        list = cardList();
        assertEquals(3, list.getChildCount()); // the card bought
        row = list.getChildAt(1);
        // Once bought, the row drops the first-buy label and shows the plain 40.00 with no
        // original price.
        assertEquals("¥", text(row, R.id.tv_first_buy));
        assertEquals("40.00", text(row, R.id.tv_first_price));
        assertEquals(View.GONE, row.findViewById(R.id.tv_card_original1).getVisibility());
    }

    @Test
    public void alipayCardSucceedsOnlyForAPaidOrder() throws Exception {
        signIn("u1001", "unionid-alice");
        // Row 0 of Alice's list is card k1, as the desc assertion below confirms.
        final CardDetailsActivity card = launch(CardDetailsActivity.class, pick(cardList(), 0));
        card.findViewById(R.id.rl_ali_pay9).performClick();
        assertTrue(card.findViewById(R.id.iv_ali_pay9).isSelected());
        // Each of the three rounds taps confirm on this one details screen; the check is
        // login/checkalipay.
        alipayOutcomes(() -> card.findViewById(R.id.rl_confirm_pay9).performClick(), "login/checkalipay");
        // server.last reads the requests of the final, paid round.
        assertEquals("unionid-alice", server.last("login/checkalipay").get("unionId"));
        assertEquals("1@买卡@k1", server.last("AlipayAPI/index.php").get("desc"));
        synchronized (server.store) { // the card the paid order bought: the other tests read Alice's one card
            server.store.getJSONArray("users").getJSONObject(0).getJSONArray("cards").remove(1);
        }
    }
}
