/*
 * Shows web-based SEO tools in a single WebView, switching pages from a navigation drawer and
 * covering each load with a progress bar and percent label, or a no-connection view when offline.
 * A one-time in-app purchase unlocks premium mode: billing results arrive in onPurchasesUpdated,
 * setPremium stores a flag in private SharedPreferences, and checkPremium reads that flag to strip
 * the ad container, hide the purchase menu entry and swap the purchased and not-purchased panels.
 * onCreate must assign sf and navigationView before it calls checkPremium, because checkPremium
 * uses both. The popup methods share one Dialog and reach billing through purchaseItem.
 */
package com.brinovio.serpkeywordposition;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.util.List;

/**
 * Acts as its own drawer listener and its own billing PurchasesUpdatedListener, so menu taps and
 * purchase results both come back into this activity.
 */
public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener,PurchasesUpdatedListener {

    DrawerLayout drawer;
    ActionBarDrawerToggle toggle;
    WebView wv;
    Dialog myDialog;
    NavigationView navigationView;
    /**
     * Holds the id of the most recent drawer selection; it is overwritten on every tap.
     */
    int id;
    ProgressBar prg;
    TextView pv;
    SharedPreferences sf;
    /**
     * Product id that purchaseItem passes to the billing flow.
     */
    public static String ITEM_SKU = "serpkeywordposition";
    BillingClient mBillingClient;
    public static String sfFile = "SFFile";
    /**
     * Preference key for the premium flag; checkPremium tests only whether the key exists and
     * never reads its value.
     */
    public static String isPremium = "Premium";
    /**
     * The last checked drawer item, kept so that it can be unchecked when a different item is
     * chosen.
     */
    MenuItem previtem = null;
    /**
     * Set in onCreate and read by rateApp to build store links; until onCreate runs it is null.
     */
    public static String PACKAGE_NAME;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        PACKAGE_NAME = getApplicationContext().getPackageName();
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("SERP Keyword Position");

        prg = findViewById(R.id.prg);
        pv = findViewById(R.id.percentview);

        wv = findViewById(R.id.wv);

        // While a page loads, the WebView is hidden behind the progress bar and percent text, and
        // onPageFinished reverses this.
        wv.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                wv.setVisibility(View.GONE);
                prg.setVisibility(View.VISIBLE);
                pv.setVisibility(View.VISIBLE);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Only a failure of the main document shows the no-connection view, so failed
                // images or scripts inside a page leave it hidden.
                if (request.isForMainFrame()) {
                    findViewById(R.id.no_internet).setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                wv.setVisibility(View.VISIBLE);
                prg.setVisibility(View.GONE);
                pv.setVisibility(View.GONE);
            }
        });
        wv.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // newProgress runs from 0 to 100, so a value of 45 shows as "45 %".
                pv.setText(String.valueOf(newProgress) + " %");
            }
        });

        drawer = findViewById(R.id.drawer_layout);
        toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // Turns on pinch zoom but hides the on-screen zoom buttons.
        wv.getSettings().setBuiltInZoomControls(true);
        wv.getSettings().setDisplayZoomControls(false);

        // If the device starts offline, no page is loaded and the WebView stays empty until a
        // drawer item is chosen while online.
        if (isOnline()) {
            findViewById(R.id.no_internet).setVisibility(View.GONE);
            wv.loadUrl("http://rankcheck.example/google-serp-tracker.php");
        } else {
            findViewById(R.id.no_internet).setVisibility(View.VISIBLE);
        }

        myDialog = new Dialog(this);
        MobileAds.initialize(this, getString(R.string.app_id));

        AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        //Initialize in-app billing
        sf = getSharedPreferences(sfFile, Context.MODE_PRIVATE);
        // Runs after sf and navigationView are assigned, which it needs; for a stored premium flag
        // it clears the ad container, including the ad just requested above.
        checkPremium();

        // Passing this as the listener sends the result of every launchBillingFlow call to
        // onPurchasesUpdated.
        mBillingClient = BillingClient.newBuilder(this).setListener(this).build();
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int i) {

            }

            // Reconnect whenever the billing service drops the connection
            @Override
            public void onBillingServiceDisconnected() {
                mBillingClient.startConnection(this);
            }
        });
    }

    /**
     * apply writes to disk in the background but updates the in-memory preferences at once, so the
     * checkPremium call below already sees the key and hides the premium UI straight away.
     */
    private void setPremium() {
        SharedPreferences.Editor ed = sf.edit();
        ed.putString(isPremium, "True");
        ed.apply();
        showMsg(0);
        checkPremium();
    }

    private void checkPremium() {
        if (sf.contains(isPremium)) {
            LinearLayout ll = findViewById(R.id.adsContainer);
            // Removing every child of the container removes the banner AdView loaded in onCreate.
            ll.removeAllViews();
            // Hides the drawer entry nav_23 once the user has premium.
            navigationView.getMenu().findItem(R.id.nav_23).setVisible(false);
            findViewById(R.id.notpurchasedContainer).setVisibility(View.GONE);
            findViewById(R.id.purchasedContainer).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        // Looks up the same drawer view that is held in the field.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Back first closes an open drawer; otherwise a Snackbar asks for confirmation, and the
        // activity finishes only if Yes is tapped before the Snackbar times out.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            Snackbar.make(findViewById(R.id.SnackLayout), "Are you sure you want to exit?", Snackbar.LENGTH_LONG)
                    .setAction("Yes", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            finish();
                        }
                    }).setActionTextColor(Color.parseColor("#FFFF00")).show();
        }
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        id = item.getItemId();
        item.setCheckable(true);
        item.setChecked(true);

        // Unchecking the previous item leaves only the newly tapped item marked in the drawer.
        if (previtem != null) {
            previtem.setChecked(false);
        }
        previtem = item;

        // Online, both overlay views are hidden and the matching page is loaded; loading triggers
        // onPageStarted and onPageFinished, which make the WebView visible again even after the
        // Settings panel hid it.
        if (isOnline()) {
            findViewById(R.id.no_internet).setVisibility(View.GONE);
            findViewById(R.id.viewSettings).setVisibility(View.GONE);

            // Items nav_12 to nav_21 all load the same address, so among them only the title
            // differs; an id not listed here, such as nav_23, changes nothing except closing the
            // drawer.
            if (id == R.id.nav_1) {
                setTitle("SERP Keyword Position");
                wv.loadUrl("http://rankcheck.example/google-serp-tracker.php");
            } else if (id == R.id.nav_2) {
                setTitle("Bing Serp Tracker");
                wv.loadUrl("http://rankcheck.example/bing-serp-tracker.php");
            } else if (id == R.id.nav_3) {
                setTitle("Top Search Queries");
                wv.loadUrl("http://rankcheck.example/top-searched-query.php");
            } else if (id == R.id.nav_4) {
                setTitle("Indexed Pages");
                wv.loadUrl("http://rankcheck.example/google-indexed-pages-checker.php");
            } else if (id == R.id.nav_5) {
                setTitle("Robots.TXT");
                wv.loadUrl("http://rankcheck.example/robots-txt-checker-tester-tool.php");
            } else if (id == R.id.nav_6) {
                setTitle("SiteMap");
                wv.loadUrl("http://rankcheck.example/sitemap-checker.php");
            } else if (id == R.id.nav_7) {
                setTitle("Submit Sitemaps");
                wv.loadUrl("http://rankcheck.example/submit-sitemaps.php");
            } else if (id == R.id.nav_8) {
                setTitle("Alexa Rank");
                wv.loadUrl("http://rankcheck.example/alexa-rank-checker.php");
            } else if (id == R.id.nav_9) {
                setTitle("High-Quailty Backinks");
                wv.loadUrl("http://rankcheck.example/high-quality-backlink-checker.php");
            } else if (id == R.id.nav_10) {
                setTitle("New Backlinks");
                wv.loadUrl("http://rankcheck.example/new-backlinks-checker.php");
            } else if (id == R.id.nav_11) {
                setTitle("Poor Backlinks");
                wv.loadUrl("http://rankcheck.example/poor-bad-backlinks-checker.php");
            } else if (id == R.id.nav_12) {
                setTitle("Top Referrers");
                wv.loadUrl("http://rankcheck.example/?nourl=true#enter-a-url");
            } else if (id == R.id.nav_13) {
                setTitle("Crawlability Test");
                wv.loadUrl("http://rankcheck.example/?nourl=true#enter-a-url");
            } else if (id == R.id.nav_14) {
                setTitle("Mobile Support Test");
                wv.loadUrl("http://rankcheck.example/?nourl=true#enter-a-url");
            } else if (id == R.id.nav_15) {
                setTitle("Check Headers");
                wv.loadUrl("http://rankcheck.example/?nourl=true#enter-a-url");
            } else if (id == R.id.nav_16) {
                setTitle("Speed Test");
                wv.loadUrl("http://rankcheck.example/?nourl=true#enter-a-url");
            } else if (id == R.id.nav_17) {
                setTitle("Link Analysis");
                wv.loadUrl("http://rankcheck.example/?nourl=true#enter-a-url");
            } else if (id == R.id.nav_18) {
                setTitle("Keyword Density");
                wv.loadUrl("http://rankcheck.example/?nourl=true#enter-a-url");
            } else if (id == R.id.nav_19) {
                setTitle("Extract Meta Tags");
                wv.loadUrl("http://rankcheck.example/?nourl=true#enter-a-url");
            } else if (id == R.id.nav_20) {
                setTitle("Keyword Research Tool");
                wv.loadUrl("http://rankcheck.example/?nourl=true#enter-a-url");
            } else if (id == R.id.nav_21) {
                setTitle("Keyword Competition");
                wv.loadUrl("http://rankcheck.example/?nourl=true#enter-a-url");
            } else if (id == R.id.nav_22) {
                // Settings loads no page and swaps the WebView for the settings panel.
                setTitle("Settings");
                findViewById(R.id.wv).setVisibility(View.GONE);
                findViewById(R.id.viewSettings).setVisibility(View.VISIBLE);
            }
        } else {
            // Offline, the title changes and the no-connection view is shown, while the WebView
            // keeps whatever it last displayed.
            setTitle("SEO Ninja Tools");
            findViewById(R.id.no_internet).setVisibility(View.VISIBLE);
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Returns true only when an active network exists and reports itself as both available and
     * connected; a null network or any exception gives false.
     */
    private boolean isOnline() {
        boolean ok = false;
        try {
            ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            assert cm != null;
            NetworkInfo ninfo = cm.getActiveNetworkInfo();
            if (ninfo != null && ninfo.isAvailable() && ninfo.isConnected()) {
                ok = true;
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
        return ok;
    }

    /**
     * Public with a single View parameter, which is the signature a layout onClick attribute
     * requires.
     */
    public void ShowPopup1(View v) {
        // The shared Dialog's layout is replaced on every call, so the buttons are looked up again
        // after each setContentView.
        myDialog.setContentView(R.layout.popup1);
        Button btnDismiss = myDialog.findViewById(R.id.btnDismiss);
        myDialog.show();
        btnDismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myDialog.dismiss();
            }
        });
    }

    /**
     * Shows the purchase popup, where Purchase starts the billing flow and closes the dialog and
     * Dismiss only closes it.
     */
    public void ShowPopup2(View v) {
        myDialog.setContentView(R.layout.popup2);
        Button btnDismiss = myDialog.findViewById(R.id.btnDismiss);
        Button btnPurchase = myDialog.findViewById(R.id.btnPurchase);
        myDialog.show();

        btnDismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myDialog.dismiss();
            }
        });
        btnPurchase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                purchaseItem();
                myDialog.dismiss();
            }
        });
    }

    /**
     * Same behaviour as the View overload, taking a MenuItem so a menu entry can open the purchase
     * popup.
     */
    public void ShowPopup2(MenuItem item) {
        myDialog.setContentView(R.layout.popup2);
        Button btnDismiss = myDialog.findViewById(R.id.btnDismiss);
        Button btnPurchase = myDialog.findViewById(R.id.btnPurchase);
        myDialog.show();

        btnDismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myDialog.dismiss();
            }
        });
        btnPurchase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                purchaseItem();
                myDialog.dismiss();
            }
        });
    }

    /**
     * Requests the one-time in-app product ITEM_SKU; the outcome arrives asynchronously in
     * onPurchasesUpdated, not as a return value here.
     */
    private void purchaseItem() {
        BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSku(ITEM_SKU).setType(BillingClient.SkuType.INAPP).build();
        mBillingClient.launchBillingFlow(MainActivity.this, flowParams);
    }

    /**
     * Maps a code to a toast: 0 is thanks, 1 is service unavailable, 2 is cancelled, and any other
     * value shows an empty toast.
     */
    private void showMsg(int i) {
        String msg = "";
        switch (i) {
            case 0:
                msg = "Thanks for purchasing! :)";
                break;
            case 1:
                msg = "Service not available. Please try aagain later.";
                break;
            case 2:
                msg = "Purchase Cancelled.";
            default:
        }
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Opens the app's store page through the market scheme and falls back to the web store page
     * when no installed app handles that scheme.
     */
    public void rateApp(View v) {
        Uri uri = Uri.parse("market://details?id=" + PACKAGE_NAME);
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        // These flags keep the store screen out of this activity's back stack and let it open as a
        // separate task.
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + PACKAGE_NAME)));
        }
    }

    /**
     * Both OK with a non-null purchase list and ITEM_ALREADY_OWNED grant premium, so buying again
     * after the flag is lost restores it; USER_CANCELED shows code 2, and any other result,
     * including OK with a null list, shows code 1.
     */
    @Override
    public void onPurchasesUpdated(int responseCode, @Nullable List<Purchase> purchases) {
        if (responseCode == BillingClient.BillingResponse.OK && purchases != null) {
            setPremium();
        } else if (responseCode == BillingClient.BillingResponse.USER_CANCELED) {
            showMsg(2);
        } else if (responseCode == BillingClient.BillingResponse.ITEM_ALREADY_OWNED) {
            setPremium();
        } else {
            showMsg(1);
        }
    }

}
