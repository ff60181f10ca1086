/*
 * Entry screen built on BaseActivity: it adds a logo to the splash mask, picks a numeric language
 * code from the device locale, loads the remote index page with it and starts looping background
 * music. When the logo's in-animation ends, a message posted to the shared handler a second later
 * makes BaseActivity fade the mask out. Page commands the base class does not take start or stop
 * the music, and Back walks the WebView history before a two-press exit.
 */
package com.weltarix.base;

import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.LocaleList;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.weltarix.ebook.R;

import java.util.Locale;

public class CategoryActivity extends BaseActivity {
    private long firstTime;
    MediaPlayer mediaPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 240 dp square; at density 3.0 that is 720 by 720 px.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(CommonUtils.dip2px(this, 240), CommonUtils.dip2px(this, 240));
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);

        Animation anim = AnimationUtils.loadAnimation(this, R.anim.in);
        logoImageView = new ImageView(this);
        maskView.addView(logoImageView);
        logoImageView.setLayoutParams(lp);
        logoImageView.setImageResource(R.mipmap.logo);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // What 0 with this activity as obj is the message MyHandler acts on; the 1000 ms
                // delay keeps the logo on screen for a second before the fade.
                handler.sendMessageDelayed(handler.obtainMessage(0, CategoryActivity.this), 1000);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        logoImageView.startAnimation(anim);


        Locale loc;
        // From API 24 the first entry of the LocaleList is the user's top preferred locale.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            loc = LocaleList.getDefault().get(0);
        } else {
            //noinspection deprecation
            loc = Locale.getDefault();
        }

        String language = loc.getLanguage().toLowerCase(); //ar
        String country = loc.getCountry().toLowerCase();   //hk
        // zh with country cn gives 2, any other zh such as zh-HK gives 1, hi gives 3, vi gives 4
        // and anything else gives 0.
        int lang = 0;
        if (language.startsWith("zh")) {
            if (country.equals("cn")) {
                lang = 2;
            } else {
                lang = 1;
            }
        } else if (language.startsWith("hi")) {
            lang = 3;
        } else if (language.startsWith("vi")) {
            lang = 4;
        }
        Log.d("xxoo", "_lang = " + lang + ", country = " + country + ", language = " + language);
        // For example a zh-HK device loads index.html?lang=1.
        String url = "https://content.example/apps/index.html" + "?lang=" + lang;
        mWebView.loadUrl(url);
        playMusic();

    }

    /**
     * Any previous player is released first, so repeated requests never stack players; create
     * returns null on failure and the music then stays off. The first pass starts 4000 ms in at
     * 30% volume, and looping restarts the track from its beginning.
     */
    private void playMusic() {
        try {
            stopMusic();
            mediaPlayer = MediaPlayer.create(this, R.raw.bgm);
            if (mediaPlayer != null) {
                mediaPlayer.setVolume(0.3f, 0.3f);
                mediaPlayer.seekTo(4000);
                mediaPlayer.setLooping(true);
                mediaPlayer.start();
            }
        } catch (Exception e) {
            // IGNORE
            e.printStackTrace();
        }
    }

    /**
     * Nulling the field lets a later stop or play skip the released player.
     */
    private void stopMusic() {
        try {
            if (mediaPlayer != null) {
                mediaPlayer.release();
            }
            mediaPlayer = null;
        } catch (Exception e) {
            // IGNORE
            e.printStackTrace();
        }
    }

    /**
     * Every cmd not taken by the base class returns true: cmd:stop stops the music and any other
     * command starts it again from 4000 ms. Other schemes return false.
     */
    @Override
    protected Boolean processRequest(String scheme, String cmd) {
        if (super.processRequest(scheme, cmd)) {
            return true;
        }

        if (scheme.equals("cmd")) {
            if (cmd != null) {
                if (cmd.equals("stop")) {
                    stopMusic();
                } else {
                    playMusic();
                }
            }
            return true;
        }

        return false;
    }

    @Override
    public void onBackPressed() {
        // On a page whose URL contains /words, Back skips the history and goes straight to the
        // exit check. Exit needs two presses within 3000 ms: a press at t=10000 sets firstTime,
        // one at t=12000 finishes, since 2000 is under 3000, and one at t=14000 would only restart
        // the timer.
        String url = mWebView.getUrl();
        boolean show = url != null && url.contains("/words");
        if (mWebView.canGoBack() && !show) {
            mWebView.goBack();
        } else {
            if (System.currentTimeMillis() - firstTime < 3000) {
                finish();
            } else {
                firstTime = System.currentTimeMillis();
                Toast.makeText(CategoryActivity.this, "Press Back Again To Exit", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // The player is released before the base class destroys the WebView.
        stopMusic();
        super.onDestroy();
    }
}
