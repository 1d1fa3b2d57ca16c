package com.elnenia.charge;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.elnenia.charge.activity.RechargeRecordActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/** Me's "recharge record" row: no line of the app names a path for top-ups, so the screen is its empty view. */
@RunWith(RobolectricTestRunner.class)
public class RechargeRecordTest extends AppTestBase {

    @Test
    public void meRowOpensRechargeRecordsShowingItsEmptyView() throws Exception {
        signIn("u1001", "unionid-alice");
        MainActivity main = launch(MainActivity.class, null);
        main.findViewById(R.id.ll_main_me).performClick();
        settle();
        main.findViewById(R.id.rl_recharge_record).performClick();
        Intent opened = nextStarted();
        assertEquals(RechargeRecordActivity.class.getName(), opened.getComponent().getClassName());

        settle();
        int requests = server.received.size();
        RechargeRecordActivity records = launch(RechargeRecordActivity.class, opened);
        settle();
        assertEquals("充值记录", records.getNavbar().getNavbarCentreTv().getText().toString());
        TextView empty = records.findViewById(R.id.tv_no_recharge_record);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals("您还没有充值记录!", empty.getText().toString());
        assertEquals(requests, server.received.size());
    }
}
