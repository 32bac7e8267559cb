/*
 * Tests the splash screen's privacy-consent gate, its hand-off through the splash-ad helper to the
 * main screen, the ad cool-down, the privacy links and the exit dialog. Each test sets up stored
 * preferences (agreement, ad channel weights, delay_time, last_ad_time) and drains the main looper
 * with idle, so posted work runs before the asserts. AdHelper reports are collected as
 * mainKey/object strings in call order, so assertions check the exact sequence of reports.
 */
package com.quavatra.bill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.quavatra.addam.AdHelper;
import com.quavatra.base.activity.WebH5Activity;
import com.quavatra.base.util.PrefUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest extends ScreenTestBase {

    /**
     * JUnit makes a new instance for each test, so each test starts with an empty results list.
     */
    private final List<String> results = new ArrayList<>();
    private final AdHelper.AdCallback recorder = new AdHelper.AdCallback() {
        @Override
        public void onResult(String mainKey, Object object, int code) {
            results.add(mainKey + "/" + object);
        }
    };

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Checks that the next started screen is BillMainActivity and that the splash finishes itself.
     * Reading the started intent consumes it, so a later getNextStartedActivity call sees only
     * screens started after this one.
     */
    private static void assertOpensMain(Activity splash) {
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(BillMainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void firstStartShowsOnlyThePrivacyPanelUntilAgreed() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());
        // start parcels the launch intent and runs the full activity setup.
        SplashActivity splash = start(SplashActivity.class, launch);
        idle();
        // Before agreement the ad container is absent from the layout and no screen has been
        // started.
        assertNull(splash.findViewById(R.id.splashContainer));
        assertNull(shadowOf(splash).getNextStartedActivity());

        splash.findViewById(R.id.btnOk).performClick();
        idle();
        // Clicking OK stores "success" under agreement, the same value the other tests set to skip
        // the panel.
        assertEquals("success", PrefUtils.getString("agreement"));
        assertOpensMain(splash);
    }

    @Test
    public void agreedStartGoesThroughTheSplashAdToTheMainScreen() {
        PrefUtils.putString("agreement", "success");
        PrefUtils.putString("tou_channel", "1");
        SplashActivity splash = start(SplashActivity.class, null);
        // Once agreed, the privacy panel's OK button is absent and the ad container is present
        // instead.
        assertNull(splash.findViewById(R.id.btnOk));
        assertNotNull(splash.findViewById(R.id.splashContainer));

        idle(); // Tou has no ad, nor has GDT after it
        assertOpensMain(splash);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6)); // the watchdog stays quiet
        // Nothing else is started later, so the main screen is opened exactly once.
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void withBothWeightsZeroTheHelperReportsOnNoADAtOnce() {
        PrefUtils.putString("tou_channel", "0");
        PrefUtils.putString("gdt_channel", "0");
        Application app = RuntimeEnvironment.getApplication();
        AdHelper.getInstance().requestSplash(new FrameLayout(app), new TextView(app), recorder);
        // There is no idle before this assert: with both weights at "0" the helper reports onNoAD
        // during the requestSplash call itself.
        assertEquals(Arrays.asList("onNoAD/onNoAD"), results);

        PrefUtils.putString("agreement", "success");
        // With these weights the splash also goes straight to the main screen.
        assertOpensMain(start(SplashActivity.class, null));
    }

    @Test
    public void coolDownReportsNoAdUntilDelayTimeHasPassed() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PrefUtils.putString("gdt_channel", "1");
        PrefUtils.putString("delay_time", "30");
        // The last ad was 29 minutes ago against a delay_time of 30, so the request is still in
        // cool-down and reports noAd.
        PrefUtils.putString("last_ad_time", String.valueOf(System.currentTimeMillis() - 29 * 60 * 1000));
        AdHelper.getInstance().requestSplash(new FrameLayout(activity), new TextView(activity), recorder);
        idle();
        assertEquals(Arrays.asList("noAd/noAd"), results);

        results.clear();
        // At 31 minutes the cool-down of 30 has passed, so the request goes on to the ad
        // providers.
        PrefUtils.putString("last_ad_time", String.valueOf(System.currentTimeMillis() - 31 * 60 * 1000));
        AdHelper.getInstance().requestSplash(new FrameLayout(activity), new TextView(activity), recorder);
        idle(); // GDT has no ad, nor has Tou after it
        // The single entry is Tou's no-ad report with code 20001; GDT's failure before it adds no
        // entry of its own.
        assertEquals(Arrays.asList("touSplash/onNoAD code = 20001"), results);
    }

    @Test
    public void privacyLinksOpenTheBundledPages() throws Exception {
        SplashActivity splash = start(SplashActivity.class, null);
        TextView privacy = (TextView) splash.findViewById(R.id.tvPrivacy);
        Spanned text = (Spanned) privacy.getText();
        // Each row holds the character offset where the link's span starts in the privacy text,
        // the title the web screen must show, and the bundled asset file.
        String[][] links = {{"37", "隐私政策", "privacy.htm"}, {"44", "用户使用协议", "protocol.htm"}};
        for (String[] link : links) {
            for (ClickableSpan span : text.getSpans(0, text.length(), ClickableSpan.class)) {
                // Spans are found by start offset, so rewording the privacy text so that a link
                // moves breaks this lookup.
                if (text.getSpanStart(span) == Integer.parseInt(link[0])) {
                    span.onClick(privacy);
                }
            }
            Intent web = shadowOf(splash).getNextStartedActivity();
            assertEquals(link[1], web.getStringExtra("title"));
            assertEquals("file:////android_asset/" + link[2], web.getStringExtra("url"));
            // open throws if the asset file is not bundled with the app.
            splash.getAssets().open(link[2]).close();

            WebH5Activity page = start(WebH5Activity.class, web);
            assertEquals(link[1], ((TextView) page.findViewById(R.id.tvTitle)).getText().toString());
            // The web view must have loaded exactly the url that the link put in the intent.
            assertEquals(web.getStringExtra("url"), shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
            page.findViewById(R.id.imgBack).performClick();
            assertTrue(page.isFinishing());
        }
    }

    @Test
    public void exitDialogCancelClosesTheAppAndOkStays() {
        SplashActivity splash = start(SplashActivity.class, null);
        splash.findViewById(R.id.tvExit).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.tvSettingsOk).performClick();
        assertFalse(dialog.isShowing());
        // OK only closes the dialog; the splash stays open.
        assertFalse(splash.isFinishing());

        splash.findViewById(R.id.tvExit).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tvSettingsCancel).performClick();
        // Cancel finishes the splash without starting another screen.
        assertTrue(splash.isFinishing());
        assertNull(shadowOf(splash).getNextStartedActivity());
        // Leaving this way stores no agreement, so the value still reads as an empty string.
        assertEquals("", PrefUtils.getString("agreement"));
    }
}
