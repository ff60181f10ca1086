/*
 * Hosts a full-screen WebView page in a layout shared with a splash mask and a bottom banner ad,
 * and turns custom-scheme links clicked in the page into native actions. onCreate builds the views
 * and wires a WebViewClient that serves matching file requests through Utils.checkLocal and hands
 * each clicked link to checkCommand, then to processRequest, which subclasses extend. An
 * interstitial ad is loaded up front and requested again each time one is closed. The static
 * handler calls fadeOut on the activity sent in a message with what 0, which hides the mask once
 * its animation ends.
 */
package com.weltarix.base;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.weltarix.ebook.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

public class BaseActivity extends Activity {
    protected WebView mWebView;
    /**
     * Added last to the root layout, so it draws over that layout's earlier children; subclasses
     * put their splash views in it, and fadeOut hides it.
     */
    protected RelativeLayout maskView;
    ImageView logoImageView;
    ProgressBar progressBar;

    private final String BANNER_ID = "ca-app-pub-0000000000000000/0000000001";
    private final String INTERSTITIAL_ID = "ca-app-pub-0000000000000000/0000000002";
    private AdView mAdView;
    private InterstitialAd mInterstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Bars are made translucent or transparent so content can draw behind them; the banner's
        // bottom margin set further down keeps the ad clear of the navigation bar.
        SystemBarCompat.setTranslucentStatusOnKitkat(this);
        SystemBarCompat.setTranslucentNavigationAfterKitkat(this);
        SystemBarCompat.setupStatusBarColorAfterLollipop(this, Color.TRANSPARENT);

        // The ads SDK is initialised before any AdView or InterstitialAd is created in this
        // method.
        MobileAds.initialize(this, getString(R.string.app_id));

        // Inflated with no parent; setContentView attaches it once the WebView and spinner have
        // been added.
        ViewGroup rootView = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.activity_main, null);
        RelativeLayout rootLayout = rootView.findViewById(R.id.main);
        RelativeLayout relativeLayout = rootView.findViewById(R.id.relative);

        mWebView = new WebView(this);
        progressBar = new ProgressBar(this);
        WebView.setWebContentsDebuggingEnabled(true);

        relativeLayout.addView(mWebView);
        relativeLayout.addView(progressBar);
        setContentView(rootView);

        // This one params object is also given to maskView, so a rule later added through
        // mWebView.getLayoutParams() lands on the mask's params too.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        mWebView.setLayoutParams(layoutParams);

        RelativeLayout.LayoutParams pbLayoutParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        pbLayoutParam.addRule(RelativeLayout.CENTER_IN_PARENT);
        progressBar.setLayoutParams(pbLayoutParam);
        progressBar.setIndeterminate(true);
        progressBar.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress));

        WebViewClient client = new WebViewClient() {
            // Returning true stops the WebView from loading any clicked link itself; the URL is
            // only handed to checkCommand.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    checkCommand(request.getUrl());
                }
                return true;
            }

            // Same handling for the String-based callback.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                checkCommand(Uri.parse(url));
                return true;
            }

            // A non-null response from checkLocal replaces the network load; null falls through to
            // the default, which lets the WebView fetch the resource itself.
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    WebResourceResponse webResourceResponse = Utils.checkLocal(BaseActivity.this, request.getUrl());
                    if (null != webResourceResponse) {
                        return webResourceResponse;
                    }
                }

                return super.shouldInterceptRequest(view, request);
            }

            // Same lookup for the String-based callback, with the URL parsed first.
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                WebResourceResponse webResourceResponse = Utils.checkLocal(BaseActivity.this, Uri.parse(url));
                if (null != webResourceResponse) {
                    return webResourceResponse;
                }

                return super.shouldInterceptRequest(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                Log.d("xxoo", "on page started");
                if (view.equals(mWebView)) {
                    progressBar.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                if (view.equals(mWebView)) {
                    progressBar.setVisibility(View.GONE);
                }
            }

            // The spinner is hidden on failure as well as on finish.
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

                if (view.equals(mWebView)) {
                    progressBar.setVisibility(View.GONE);
                }

                // hide url error message
                super.onReceivedError(view, errorCode, description, "");
            }

        };

        WebView.setWebContentsDebuggingEnabled(true);
        mWebView.setBackgroundColor(Color.TRANSPARENT);
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        // The chrome client sends console output to the log and turns alerts into toasts.
        mWebView.setWebChromeClient(new MyWebChromeClient());
        mWebView.setWebViewClient(client);

        maskView = new RelativeLayout(this);
        maskView.setBackgroundColor(Color.parseColor("#232A3A"));
        rootLayout.addView(maskView);
        maskView.setLayoutParams(layoutParams);

        mAdView = new AdView(this);
        mAdView.setAdSize(AdSize.BANNER);
        mAdView.setAdUnitId(BANNER_ID);

        RelativeLayout.LayoutParams adParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        adParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        adParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        // With 2340 real and 2210 usable pixels, the banner gets a 130 px bottom margin; 0 leaves
        // no margin.
        int navHeight = getNavigationBarHeight();
        if (navHeight > 0) {
            adParams.setMargins(0, 0, 0, navHeight);
        }

        mAdView.setLayoutParams(adParams);
        // The generated id lets the WebView's ABOVE rule refer to the banner.
        mAdView.setId(View.generateViewId());
        relativeLayout.addView(mAdView);
        mAdView.loadAd(new AdRequest.Builder().build());

        // The ABOVE rule makes the page end where the banner begins instead of running underneath
        // it.
        RelativeLayout.LayoutParams wvParams = (RelativeLayout.LayoutParams) mWebView.getLayoutParams();
        wvParams.addRule(RelativeLayout.ABOVE, mAdView.getId());

        // interstitial
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(INTERSTITIAL_ID);
        mInterstitialAd.loadAd(new AdRequest.Builder().build());
        // A fresh ad is requested each time one is closed, so the same object can be shown again
        // later.
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                mInterstitialAd.loadAd(new AdRequest.Builder().build());
            }
        });
    }

    /**
     * Returns the real screen height minus the usable height in pixels. For example, 2340 - 2210 =
     * 130. It is 0 when nothing is reserved.
     */
    public int getNavigationBarHeight() {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        Point realSize = new Point();
        display.getSize(size);
        display.getRealSize(realSize);
        return realSize.y - size.y;
    }

    private void checkCommand(Uri uri) {
        String scheme = uri.getScheme();
        if (scheme.equals("play") || scheme.equals("cmd") || scheme.equals("share")) {
            processRequest(scheme, uri.toString().substring(scheme.length() + 1));
        }
    }

    /**
     * The base class handles only cmd:switch, which shows the interstitial, and cmd:pp, which
     * opens the policy page through ACTION_VIEW. A true result tells an overriding subclass the
     * command is taken; checkCommand ignores the result.
     */
    protected Boolean processRequest(String scheme, String cmd) {
        if (scheme.equals("cmd")) {
            if (cmd.equals("switch")) {
                showInterstitial();
                return true;
            } else if (cmd.equals("pp")) {
                Uri uri = Uri.parse("https://policy.example/view/app");
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
                return true;
            }
        }
        return false;
    }

    protected void showInterstitial() {
        Log.d("xxoo", "showInterstitial called");
        // Show the ad if it's ready.
        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        } else {
            Log.d("xxoo", "The interstitial wasn't loaded yet.");
        }
    }

    /**
     * Static, so it holds no implicit reference to an activity; the target arrives as msg.obj in a
     * message with what 0, and other codes are ignored.
     */
    static class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                BaseActivity activity = (BaseActivity) msg.obj;
                activity.fadeOut();
            }
        }
    }

    static Handler handler = new MyHandler();

    /**
     * The animation alone does not change the view's visibility, so the mask is set to GONE when
     * the animation ends, taking it out of layout and touch handling.
     */
    void fadeOut() {
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.out);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                maskView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        maskView.startAnimation(anim);
    }

    /**
     * The WebView is destroyed before super and the field is nulled, so nothing may use mWebView
     * after this point.
     */
    @Override
    protected void onDestroy() {
        mWebView.removeAllViews();
        mWebView.destroy();
        mWebView = null;
        super.onDestroy();
    }

    /**
     * Both hooks return true to mark them handled: console messages go only to the log, and an
     * alert is confirmed at once after a short toast, so the page's script continues without a
     * dialog.
     */
    private class MyWebChromeClient extends WebChromeClient {

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            Log.d("xxoo", consoleMessage.message());
            return true;
        }

        @Override

        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            Toast.makeText(BaseActivity.this, message, Toast.LENGTH_SHORT).show();
            result.confirm();
            return true;
        }

    }
}
