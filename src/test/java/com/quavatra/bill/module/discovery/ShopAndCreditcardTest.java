/*
 * Checks the shop screen and the credit card screen under Robolectric, with preferences set up
 * ahead of time. The shop part covers the location notice on first start and whether it shows
 * again on a second start. It also checks the web page loaded in the first tab, the bottom
 * navigation switching the pager to the guide tab, and the back button after the activity is
 * recreated. The credit card part checks that a list row opens either a text guide or
 * WebH5Activity with the bank address held in the credit_card preference.
 */
package com.quavatra.bill.module.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.design.internal.BottomNavigationMenuView;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.quavatra.base.activity.WebH5Activity;
import com.quavatra.base.util.PrefUtils;
import com.quavatra.bill.R;
import com.quavatra.bill.ScreenTestBase;
import com.quavatra.bill.module.shop.ShopMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ShopAndCreditcardTest extends ScreenTestBase {

    @Test
    public void shopShowsItsPageAndGuideAndAsksForLocationOnceInFiveDays() {
        // The first start shows a notice about location permission. Cancelling it closes the
        // dialog and records a location_time preference.
        ShopMainActivity shop = start(ShopMainActivity.class, null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(R.id.tvNoticeContent)).getText().toString().contains("定位权限"));
        dialog.findViewById(R.id.tvSettingsCancel).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(PrefUtils.getString("location_time").isEmpty());

        ViewGroup shopView = (ViewGroup) ((ViewGroup) shop.findViewById(R.id.layoutShop)).getChildAt(0);
        // The first tab's web view loads the shop home page.
        assertEquals("https://shop.example/index.php?r=index/wap", shadowOf((WebView) shopView.getChildAt(0)).getLastLoadedUrl());
        ((BottomNavigationMenuView) ((ViewGroup) shop.findViewById(R.id.navigation)).getChildAt(0)).getChildAt(1).performClick();
        // Tapping the second bottom navigation item moves the pager to page 1. That page is titled
        // 购物攻略 and has 6 guide entries.
        assertEquals(1, ((ViewPager) shop.findViewById(R.id.tabViewpager)).getCurrentItem());
        assertEquals("购物攻略", ((TextView) shop.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals(6, ((ViewGroup) shop.findViewById(R.id.layoutStrategy)).getChildCount());

        start(ShopMainActivity.class, null);
        // A second start right after the first shows no new notice, so the recorded dialog count
        // stays at 1.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void backClosesTheShopShownAfterARotation() {
        ActivityController<ShopMainActivity> controller = launch(ShopMainActivity.class, null);
        for (int page = 0; page < 2; page++) {
            // Each pass recreates the activity, as a rotation does, and presses back in the
            // fragment for page 0 and then page 1. That checks that the back button still finishes
            // the recreated activity.
            ShopMainActivity shop = controller.recreate().get();
            shop.getSupportFragmentManager().getFragments().get(page).getView().findViewById(R.id.imgBack).performClick();
            assertTrue(shop.isFinishing());
        }
    }

    @Test
    public void creditcardGuidesOpenAsTextOrBankPage() {
        // The credit_card preference holds one bank, and the list shows 5 rows, with the bank in
        // the last position.
        PrefUtils.putString("credit_card", "[{\"card_name\":\"示例银行\",\"card_url\":\"https://bank.example/card\"}]");
        CreditcardActivity cards = start(CreditcardActivity.class, null);
        ListView list = (ListView) cards.findViewById(R.id.list);
        assertEquals(5, list.getAdapter().getCount());

        // Row 0 opens a text guide. Its intent carries the guide title, and the detail screen's
        // body starts with the guide heading and a numbered step.
        shadowOf(list).performItemClick(0);
        Intent guide = shadowOf(cards).getNextStartedActivity();
        assertEquals("干货！网申信用卡7大技巧", guide.getStringExtra("title"));
        CreditcardDetailActivity detail = start(CreditcardDetailActivity.class, guide);
        String body = ((TextView) detail.findViewById(R.id.tvReduceDetail)).getText().toString();
        assertTrue(body.startsWith("网申信用卡7大技巧\n1. "));
        assertFalse(body.contains("wtf"));

        // Row 4 is the bank from the preference, and it opens WebH5Activity with that bank's
        // card_url as the "url" extra.
        shadowOf(list).performItemClick(4);
        Intent bank = shadowOf(cards).getNextStartedActivity();
        assertEquals(WebH5Activity.class.getName(), bank.getComponent().getClassName());
        assertEquals("https://bank.example/card", bank.getStringExtra("url"));
    }
}
