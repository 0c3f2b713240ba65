/*
 * Robolectric tests drive MainActivity the way a user would: launching it, choosing drawer items,
 * tapping settings rows and dialog buttons, pressing back, and calling its WebView and billing
 * callbacks directly. Each test then checks the toolbar title, the last URL given to the WebView,
 * view visibility, toasts and a premium flag kept in shared preferences. The helpers share one
 * Application, so preferences and network state carry over between activities made by start() in
 * the same test. goOffline() must run before the start() or choose() it should affect.
 */
package com.brinovio.serpkeywordposition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String HOME = "http://rankcheck.example/google-serp-tracker.php";
    /**
     * Compared exactly, character for character, with the toast text the activity shows when
     * billing fails.
     */
    private static final String NO_SERVICE = "Service not available. Please try aagain later.";
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Checks that the package's launch intent points at MainActivity, then builds a fresh instance
     * through setup() (create, start, resume, visible); repeated calls give new activities over
     * the same Application.
     */
    private MainActivity start() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    private void goOffline() {
        // With no active network info, the activity's connectivity check sees no connection on any
        // later start or menu choice.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    private static void choose(MainActivity a, int item) {
        // Sends the item through the navigation listener just as a tap on the drawer entry would.
        a.navigationView.getMenu().performIdentifierAction(item, 0);
    }

    private static String title(MainActivity a) {
        return a.getSupportActionBar().getTitle().toString();
    }

    private static String loaded(MainActivity a) {
        // Null when the activity never called loadUrl.
        return shadowOf(a.wv).getLastLoadedUrl();
    }

    private static int visibility(MainActivity a, int id) {
        return a.findViewById(id).getVisibility();
    }

    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    /** Lets the closing slide end, as drawing the drawer would. */
    private static void assertClosed(DrawerLayout drawer) {
        // Advancing the clock alone does not move the drawer: computeScroll steps the settling
        // slide, and the second idle runs the callbacks that this posts.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        drawer.computeScroll();
        ShadowLooper.idleMainLooper();
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
    }

    /**
     * Clicks every child whose text matches exactly; each child is cast to TextView, so a child of
     * another view type throws.
     */
    private static void clickSetting(MainActivity a, String word) {
        ViewGroup settings = a.findViewById(R.id.viewSettings);
        for (int i = 0; i < settings.getChildCount(); i++) {
            if (text(settings.getChildAt(i)).equals(word)) {
                settings.getChildAt(i).performClick();
            }
        }
    }

    /**
     * The latest dialog must be showing before the click and gone after it, so the button both
     * exists and dismisses the dialog.
     */
    private static void clickInDialog(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(id).performClick();
        assertFalse(dialog.isShowing());
    }

    private boolean premiumStored() {
        // Premium only when key "Premium" in file "SFFile" holds the string "True"; a missing key
        // or any other value counts as not premium.
        return "True".equals(app.getSharedPreferences("SFFile", 0).getString("Premium", null));
    }

    private static void assertPremiumViews(MainActivity a) {
        assertEquals(0, ((ViewGroup) a.findViewById(R.id.adsContainer)).getChildCount());
        assertFalse(a.navigationView.getMenu().findItem(R.id.nav_23).isVisible());
        assertEquals(View.GONE, visibility(a, R.id.notpurchasedContainer));
        assertEquals(View.VISIBLE, visibility(a, R.id.purchasedContainer));
    }

    @Test
    public void startLoadsTheTrackerOnlineAndShowsNoInternetOffline() {
        MainActivity a = start();
        assertEquals("SERP Keyword Position", title(a));
        assertEquals(HOME, loaded(a));
        assertEquals(View.GONE, visibility(a, R.id.no_internet));
        assertEquals("Ad", text(a.findViewById(R.id.adView)));
        assertTrue(a.toggle.isDrawerIndicatorEnabled());

        goOffline();
        // A second activity started after going offline shows no_internet and loads nothing, so
        // the last URL stays null.
        MainActivity offline = start();
        assertEquals(View.VISIBLE, visibility(offline, R.id.no_internet));
        assertNull(loaded(offline));
    }

    @Test
    public void pageFeedbackFollowsTheLoad() {
        MainActivity a = start();
        // The callbacks are invoked by hand, not by real page loading, so only the activity's
        // handlers are exercised.
        WebViewClient client = shadowOf(a.wv).getWebViewClient();
        client.onPageStarted(a.wv, HOME, null);
        assertEquals(View.GONE, a.wv.getVisibility());
        assertEquals(View.VISIBLE, visibility(a, R.id.prg));
        assertEquals(View.VISIBLE, visibility(a, R.id.percentview));

        shadowOf(a.wv).getWebChromeClient().onProgressChanged(a.wv, 42);
        // Progress 42 is shown as the number, a space and a percent sign.
        assertEquals("42 %", text(a.findViewById(R.id.percentview)));

        client.onPageFinished(a.wv, HOME);
        assertEquals(View.VISIBLE, a.wv.getVisibility());
        assertEquals(View.GONE, visibility(a, R.id.prg));
        assertEquals(View.GONE, visibility(a, R.id.percentview));

        // An error on a subresource (not main frame, null error) leaves no_internet hidden; only
        // the main-frame error below shows it.
        client.onReceivedError(a.wv, new Request(false), null);
        assertEquals(View.GONE, visibility(a, R.id.no_internet));
        client.onReceivedError(a.wv, new Request(true), new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_CONNECT; }
            public CharSequence getDescription() { return "offline"; }
        });
        assertEquals(View.VISIBLE, visibility(a, R.id.no_internet));
    }

    @Test
    public void toolsSetTitleLoadPageCheckItemAndCloseDrawer() {
        MainActivity a = start();
        // Opening without animation makes the drawer open at once, so the choice below has an open
        // drawer to close.
        a.drawer.openDrawer(GravityCompat.START, false);
        choose(a, R.id.nav_2);
        assertEquals("Bing Serp Tracker", title(a));
        assertEquals("http://rankcheck.example/bing-serp-tracker.php", loaded(a));

        choose(a, R.id.nav_8);
        assertEquals("Alexa Rank", title(a));
        assertEquals("http://rankcheck.example/alexa-rank-checker.php", loaded(a));
        // Choosing nav_8 unchecks nav_2, so only the latest tool stays checked.
        assertFalse(a.navigationView.getMenu().findItem(R.id.nav_2).isChecked());
        assertTrue(a.navigationView.getMenu().findItem(R.id.nav_8).isChecked());
        assertClosed(a.drawer);
    }

    @Test
    public void settingsShowsTheSettingsViewUntilAToolIsChosen() {
        MainActivity a = start();
        choose(a, R.id.nav_22);
        assertEquals("Settings", title(a));
        assertEquals(View.GONE, a.wv.getVisibility());
        assertEquals(View.VISIBLE, visibility(a, R.id.viewSettings));

        choose(a, R.id.nav_3);
        // Choosing any tool hides the settings view again.
        assertEquals(View.GONE, visibility(a, R.id.viewSettings));
    }

    @Test
    public void offlineChoiceShowsNoInternet() {
        MainActivity a = start();
        goOffline();
        choose(a, R.id.nav_2);
        // Offline, the title falls back to the app's generic one and no new URL is loaded, so HOME
        // remains the last one.
        assertEquals("SEO Ninja Tools", title(a));
        assertEquals(View.VISIBLE, visibility(a, R.id.no_internet));
        assertEquals(HOME, loaded(a));
    }

    @Test
    public void backClosesTheDrawerThenAsksBeforeExit() {
        MainActivity a = start();
        a.drawer.openDrawer(GravityCompat.START, false);
        // The first back press only closes the drawer and the activity keeps running.
        a.onBackPressed();
        assertClosed(a.drawer);
        assertFalse(a.isFinishing());

        a.onBackPressed();
        // The snackbar is posted, so the looper must run before its text and action view can be
        // found.
        ShadowLooper.idleMainLooper();
        assertEquals("Are you sure you want to exit?", text(a.findViewById(R.id.snackbar_text)));
        View yes = a.findViewById(R.id.snackbar_action);
        assertEquals("Yes", text(yes));
        yes.performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void popup1OpensAndDismisses() {
        MainActivity a = start();
        clickSetting(a, "About");
        clickInDialog(R.id.btnDismiss);
    }

    @Test
    public void removeAdsPopupLaunchesTheUnpaidFlowFromSettingsAndDrawer() {
        MainActivity a = start();
        final ArrayList<BillingFlowParams> launched = new ArrayList<>();
        // Replacing the client after start() makes the purchase button use this one. It records
        // the params and still calls super, whose flow reports BILLING_UNAVAILABLE with no
        // purchases to the activity, hence the NO_SERVICE toast and no stored premium.
        a.mBillingClient = new BillingClient(a) {
            @Override
            public int launchBillingFlow(Activity activity, BillingFlowParams params) {
                launched.add(params);
                return super.launchBillingFlow(activity, params);
            }
        };
        clickSetting(a, "Remove Ads");
        clickInDialog(R.id.btnPurchase);
        assertEquals("serpkeywordposition", launched.get(0).getSku());
        assertEquals(BillingClient.SkuType.INAPP, launched.get(0).getSkuType());
        assertEquals(NO_SERVICE, ShadowToast.getTextOfLatestToast());
        assertFalse(premiumStored());

        // The drawer's nav_23 entry opens the same popup, which can be dismissed without buying.
        choose(a, R.id.nav_23);
        clickInDialog(R.id.btnDismiss);
    }

    @Test
    public void purchaseResultsTurnPremiumOrTellWhy() {
        MainActivity a = start();
        // USER_CANCELED gives the cancel toast. OK with a null list is treated like a failure
        // (NO_SERVICE). OK with an empty list stores "True" and switches to the premium views.
        a.onPurchasesUpdated(BillingClient.BillingResponse.USER_CANCELED, null);
        assertEquals("Purchase Cancelled.", ShadowToast.getTextOfLatestToast());
        a.onPurchasesUpdated(BillingClient.BillingResponse.OK, null);
        assertEquals(NO_SERVICE, ShadowToast.getTextOfLatestToast());
        assertFalse(premiumStored());

        a.onPurchasesUpdated(BillingClient.BillingResponse.OK, new ArrayList<Purchase>());
        assertTrue(premiumStored());
        assertEquals("Thanks for purchasing! :)", ShadowToast.getTextOfLatestToast());
        assertPremiumViews(a);
    }

    @Test
    public void premiumStateHoldsAtTheNextStart() {
        // ITEM_ALREADY_OWNED with a null list also stores premium; the second start() reads it
        // back from preferences and builds the premium layout from the start.
        start().onPurchasesUpdated(BillingClient.BillingResponse.ITEM_ALREADY_OWNED, null);
        assertPremiumViews(start());
    }

    @Test
    public void rateAppOpensTheMarketOrElseThePlayStorePage() {
        MainActivity a = start();
        clickSetting(a, "Rate App");
        Intent market = shadowOf(a).getNextStartedActivity();
        assertEquals(Uri.parse("market://details?id=com.brinovio.serpkeywordposition"), market.getData());
        assertEquals(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                | Intent.FLAG_ACTIVITY_NEW_DOCUMENT, market.getFlags());

        Uri page = Uri.parse("http://play.google.com/store/apps/details?id=com.brinovio.serpkeywordposition");
        // Only the web page now resolves, and checkActivities(true) makes starting the unresolved
        // market intent throw ActivityNotFoundException. The test expects the activity to fall
        // back to the Play Store web page.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, page), new ResolveInfo());
        shadowOf(app).checkActivities(true);
        clickSetting(a, "Rate App");
        assertEquals(page, shadowOf(a).getNextStartedActivity().getData());
    }

    /** A request for the page itself or for one of its parts. */
    private static class Request implements WebResourceRequest {
        /**
         * Drives isForMainFrame, which decides whether the activity's onReceivedError shows
         * no_internet; the other methods return fixed values.
         */
        final boolean mainFrame;
        Request(boolean mainFrame) { this.mainFrame = mainFrame; }
        public Uri getUrl() { return Uri.parse(HOME); }
        public boolean isForMainFrame() { return mainFrame; }
        public boolean isRedirect() { return false; }
        public boolean hasGesture() { return false; }
        public String getMethod() { return null; }
        public Map<String, String> getRequestHeaders() { return null; }
    }
}
