/*
 * Drives MainActivity under Robolectric and checks, through its fields, its web view clients and
 * the shadows of views, window and media player, how it behaves: the start screen, the localized
 * content URL, the looping music, cmd: links, asset and cache responses, back handling, page
 * script hooks, and system bars with the banner. Each test starts from the activity built in
 * startApp, so the web view and client fields refer to that instance; tests that need other
 * conditions build further activities themselves. Requests are dynamic proxies, and responses are
 * read back as UTF-8 text.
 */
package com.weltarix.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.weltarix.ebook.MainActivity;
import com.weltarix.ebook.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The content page with language code 0, which the tests expect the activity from startApp to
     * have as its last loaded URL.
     */
    private static final String PAGE = "https://content.example/apps/index.html?lang=0";

    /**
     * Kept so a test can drive the lifecycle further, as the music test does with destroy.
     */
    private ActivityController<MainActivity> controller;
    private CategoryActivity activity;
    private WebView webView;
    private WebViewClient client;

    /**
     * Runs before each test; the provider must be set before the activity is built, because the
     * activity's player is already playing once setup returns, and every data source gets a 6000
     * ms track with no preparation delay.
     */
    @Before
    public void startApp() {
        // The host tells the media player how long the track is.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(6000, 0));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = activity.mWebView;
        // Taken from the shadow so tests can call the client's callbacks directly, as the web view
        // itself would.
        client = shadowOf(webView).getWebViewClient();
    }

    /**
     * Children are checked by index: the web view at 0 and the spinner at 1. idleFor advances the
     * main looper's clock by four seconds, running the timed steps that hide the mask.
     */
    @Test
    public void startScreenShowsLogoOnMaskThenFadesIt() {
        RelativeLayout relative = activity.findViewById(R.id.relative);
        assertSame(webView, relative.getChildAt(0));
        assertSame(activity.progressBar, relative.getChildAt(1));
        assertEquals(RelativeLayout.TRUE, ((RelativeLayout.LayoutParams) activity.progressBar.getLayoutParams())
                .getRule(RelativeLayout.CENTER_IN_PARENT));
        assertEquals(Color.parseColor("#232A3A"), ((ColorDrawable) activity.maskView.getBackground()).getColor());
        assertSame(activity.logoImageView, activity.maskView.getChildAt(0));
        assertEquals(View.VISIBLE, activity.maskView.getVisibility());

        // the logo's fade-in, one second more, then the mask's fade-out
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(View.GONE, activity.maskView.getVisibility());
    }

    /**
     * Each case sets the default locale before building a fresh activity, so the language is read
     * during setup; Hindi and Vietnamese get page codes 3 and 4 while Utils.getLang still gives 0
     * for them, so the two codes agree only for English and the two Chinese variants.
     */
    @Test
    public void loadsTheContentPageInTheUserLanguage() {
        // language, country, the page's code, Utils.getLang's code
        String[][] cases = {{"en", "US", "0", "0"}, {"zh", "TW", "1", "1"}, {"zh", "CN", "2", "2"},
                {"hi", "IN", "3", "0"}, {"vi", "VN", "4", "0"}};
        for (String[] c : cases) {
            Locale.setDefault(new Locale(c[0], c[1]));
            WebView view = Robolectric.buildActivity(MainActivity.class).setup().get().mWebView;
            assertEquals("https://content.example/apps/index.html?lang=" + c[2], shadowOf(view).getLastLoadedUrl());
            assertEquals(Integer.parseInt(c[3]), Utils.getLang());
        }
    }

    /**
     * Music loops at 0.3 volume after setup; cmd:stop releases the player and clears the field,
     * cmd:music creates a new one, a second cmd:music replaces it, and destroying the activity
     * releases whichever player is left.
     */
    @Test
    public void musicLoopsStopsRestartsAndIsReleased() {
        MediaPlayer player = activity.mediaPlayer;
        assertTrue(player.isPlaying());
        assertTrue(player.isLooping());
        // The player is already at least 4000 ms into the 6000 ms track set in startApp.
        assertTrue(player.getCurrentPosition() >= 4000);
        // A delta of 0 requires the left volume to be exactly 0.3.
        assertEquals(0.3f, shadowOf(player).getLeftVolume(), 0);

        assertTrue(client.shouldOverrideUrlLoading(webView, request("cmd:stop")));
        assertNull(activity.mediaPlayer);
        // END is the shadow state a player reaches once release() has been called on it.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());

        assertTrue(client.shouldOverrideUrlLoading(webView, request("cmd:music")));
        // Kept so the next cmd:music can be checked to have released this player.
        MediaPlayer again = activity.mediaPlayer;
        assertTrue(again.isPlaying());
        // music asked for while it plays starts over, and the player before is released
        assertTrue(client.shouldOverrideUrlLoading(webView, request("cmd:music")));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(again).getState());
        MediaPlayer last = activity.mediaPlayer;
        assertTrue(last.isPlaying());

        // destroy() runs the rest of the lifecycle, whose teardown must release the last player.
        controller.destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(last).getState());
    }

    /**
     * mInterstitialAd is private in BaseActivity, so it is read by reflection. cmd:switch must
     * show the ad without logging under tag xxoo that it was not loaded, cmd:pp opens the policy
     * URL in a viewer, and any other URL is swallowed: the client returns true, the page stays and
     * nothing starts.
     */
    @Test
    public void linksAreCommandsAndNeverNavigate() throws Exception {
        Field field = BaseActivity.class.getDeclaredField("mInterstitialAd");
        field.setAccessible(true);
        InterstitialAd interstitial = (InterstitialAd) field.get(activity);

        assertTrue(client.shouldOverrideUrlLoading(webView, request("cmd:switch")));
        assertTrue(ShadowLog.getLogsForTag("xxoo").stream().noneMatch(log -> log.msg.contains("wasn't loaded")));
        // shown, closed and loaded again for the next switch
        assertTrue(interstitial.isLoaded());

        assertTrue(client.shouldOverrideUrlLoading(webView, request("cmd:pp")));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("https://policy.example/view/app"), intent.getData());

        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://elsewhere.example/page.html")));
        assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());
        // getNextStartedActivity consumes intents, so null here means the foreign URL started
        // nothing beyond the cmd:pp intent read above.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /**
     * Any host gets files from assets by path, with the MIME type taken from the extension
     * regardless of case, so .PNG gives image/png; a .json file comes from the cache only for the
     * content host. Null tells the web view to load the request itself.
     */
    @Test
    public void servesPageFilesFromAssetsAndCache() throws IOException {
        WebResourceResponse asset = client.shouldInterceptRequest(webView, request("https://any.example/css/page.css"));
        assertEquals("text/css", asset.getMimeType());
        assertEquals("body{}", read(asset));

        WebResourceResponse image = client.shouldInterceptRequest(webView, request("https://any.example/img/cover.PNG"));
        assertEquals("image/png", image.getMimeType());
        assertEquals("cover", read(image));

        // The file is written under the name Utils.getCacheName gives for book.json, the last path
        // segment of the URL requested below.
        try (FileOutputStream out = new FileOutputStream(Utils.getCacheName(activity, "book.json"))) {
            out.write("{}".getBytes(StandardCharsets.UTF_8));
        }
        WebResourceResponse cached = client.shouldInterceptRequest(webView, request("https://content.example/apps/data/book.json"));
        assertEquals("application/json", cached.getMimeType());
        assertEquals("{}", read(cached));

        // the cache serves only the content host, on its own port
        assertNull(client.shouldInterceptRequest(webView, request("https://other.example/apps/book.json")));
        assertNull(client.shouldInterceptRequest(webView, request("https://content.example:8443/apps/book.json")));
        // A path with no extension gets null too.
        assertNull(client.shouldInterceptRequest(webView, request("https://content.example/apps/book")));
    }

    /**
     * With two history entries, back calls goBack once. On a words page, back ignores history and
     * shows the exit toast, and a second back finishes the activity.
     */
    @Test
    public void backGoesThroughHistoryThenPressingTwiceExits() {
        shadowOf(webView).pushEntryToHistory(PAGE);
        shadowOf(webView).pushEntryToHistory("https://content.example/apps/book.html");
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());

        // a words page has history, but back goes to the exit prompt
        webView.loadUrl("https://content.example/apps/words/list.html");
        shadowOf(webView).pushEntryToHistory("https://content.example/apps/words/list.html");
        activity.onBackPressed();
        // Still 1, so this back press did not call goBack.
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertEquals("Press Back Again To Exit", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backBeforeTheFirstPageCommitsShowsTheExitPrompt() {
        // until the first page commits, the web view reports no URL and no history
        shadowOf(webView).pushEntryToHistory(null);
        // With no URL, back neither goes back nor finishes; it only prompts.
        activity.onBackPressed();
        assertEquals("Press Back Again To Exit", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    /**
     * An alert shows its message as a toast and confirms the result; a console message is logged
     * under tag xxoo and reported handled. The spinner shows when a page starts and hides when it
     * finishes or fails, and callbacks for another WebView leave it alone.
     */
    @Test
    public void pageScriptsAlertLogAndToggleTheSpinner() {
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        boolean[] confirmed = {false};
        // The receiver is called with the result when the alert is confirmed or cancelled; the
        // array lets the lambda record it.
        JsResult result = new JsResult(r -> confirmed[0] = r.getResult());
        assertTrue(chrome.onJsAlert(webView, PAGE, "saved", result));
        assertEquals("saved", ShadowToast.getTextOfLatestToast());
        assertTrue(confirmed[0]);

        assertTrue(chrome.onConsoleMessage(new ConsoleMessage("ready", PAGE, 1, ConsoleMessage.MessageLevel.LOG)));
        assertTrue(ShadowLog.getLogsForTag("xxoo").stream().anyMatch(log -> log.msg.equals("ready")));

        client.onPageStarted(webView, PAGE, null);
        assertEquals(View.VISIBLE, activity.progressBar.getVisibility());
        client.onPageFinished(webView, PAGE);
        assertEquals(View.GONE, activity.progressBar.getVisibility());
        // A start reported for a different WebView instance is ignored, so the spinner stays
        // hidden.
        client.onPageStarted(new WebView(activity), PAGE, null);
        assertEquals(View.GONE, activity.progressBar.getVisibility());
        client.onPageStarted(webView, PAGE, null);
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "no host", PAGE);
        assertEquals(View.GONE, activity.progressBar.getVisibility());
    }

    /**
     * The real display is made 130 px taller than the usable height, so the activity built next
     * sees a 130 px navigation bar. It must get translucent navigation without translucent status
     * or a status bar colour, and a banner at the bottom, lifted 130 px, with the web view above
     * it.
     */
    @Test
    public void systemBarsAndBannerAboveTheNavigationBar() {
        ShadowDisplay display = shadowOf(activity.getWindowManager().getDefaultDisplay());
        display.setRealHeight(activity.getWindowManager().getDefaultDisplay().getHeight() + 130);
        BaseActivity withBar = Robolectric.buildActivity(MainActivity.class).setup().get();

        int flags = withBar.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION) != 0);
        assertEquals(0, flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        assertEquals(0, withBar.getWindow().getStatusBarColor());

        RelativeLayout relative = withBar.findViewById(R.id.relative);
        // The banner is the third child, after the web view and the spinner.
        AdView banner = (AdView) relative.getChildAt(2);
        RelativeLayout.LayoutParams bannerParams = (RelativeLayout.LayoutParams) banner.getLayoutParams();
        assertEquals(RelativeLayout.TRUE, bannerParams.getRule(RelativeLayout.ALIGN_PARENT_BOTTOM));
        assertEquals(130, bannerParams.bottomMargin);
        assertEquals(banner.getId(), ((RelativeLayout.LayoutParams) withBar.mWebView.getLayoutParams())
                .getRule(RelativeLayout.ABOVE));
    }

    /**
     * Every method of the proxy returns the Uri, so the clients may call only getUrl on it.
     */
    private static WebResourceRequest request(String url) {
        // the clients read only the request's URL
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
    }

    /**
     * Reads the whole body; the responses here are short texts.
     */
    private static String read(WebResourceResponse response) throws IOException {
        return new String(response.getData().readAllBytes(), StandardCharsets.UTF_8);
    }
}
