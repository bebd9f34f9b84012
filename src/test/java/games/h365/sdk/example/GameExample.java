/*
 * Runs one game session through DeepLinkManager in a single test. It first sets the app's
 * metadata, then the environment, token, portal links and float ball, then tracking events, and
 * reads back the float-ball menu. Last, it logs in through AuthenticationActivity. Every call
 * shares the one `game` activity, its content view and the `print` callback.
 */
package games.h365.sdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import games.h365.sdk.DeepLinkCallback;
import games.h365.sdk.DeepLinkManager;
import games.h365.sdk.activity.AuthenticationActivity;

// The game's part: calls DeepLinkManager as a game does, under Robolectric as the Android host, against the
// H365 API stand-in (stubs/h365_api.py) at the system property h365.api, and prints what comes back
@RunWith(RobolectricTestRunner.class)
public class GameExample {
    /**
     * Falls back to a local port when h365.api is unset; the same value serves as both the API
     * environment and EVENT_RECORD_DOMAIN_URL.
     */
    private static final String API = System.getProperty("h365.api", "http://127.0.0.1:8365");
    private static final String PORTAL = "https://portal.example/";

    @Test
    public void play() throws Exception {
        // setup() takes the activity through create, start and resume, so it has a content view
        // for the float ball.
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        Bundle metaData = new Bundle();
        metaData.putString("H365_CHANNEL", "example-channel");
        metaData.putString("EVENT_RECORD_DOMAIN_URL", API);
        // Replaces the application metadata in Robolectric's package info, so code reading
        // metadata through the package manager sees these two entries.
        shadowOf(game.getPackageManager()).getInternalMutablePackageInfo(game.getPackageName())
                .applicationInfo.metaData = metaData;
        // The token is the first key of the JSON object in stubs/users.json, read relative to the
        // working directory; an object with no keys makes next() throw.
        String token = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/users.json")))).keys().next();
        DeepLinkCallback print = new DeepLinkCallback() {
            @Override
            public void onSuccess(String message) {
                System.out.println("onSuccess: " + message);
            }

            @Override
            public void onFailure(String message) {
                System.out.println("onFailure: " + message);
            }
        };

        DeepLinkManager.checkFirstTimeStart(game, print);
        DeepLinkManager.setEnvironment(API, "https://f2e.example", "https://f2e.example/landing", print);
        DeepLinkManager.setToken(game, token, print);
        DeepLinkManager.setPortalConfig(PORTAL + "setting", PORTAL + "record", PORTAL + "ads", PORTAL + "notice",
                PORTAL + "notification", PORTAL + "top-up", PORTAL + "faq", PORTAL + "cs", PORTAL + "mail", print);
        DeepLinkManager.initFloatBall(game, true, print);
        DeepLinkManager.showFloatingBall(game, print);
        ViewGroup content = game.findViewById(android.R.id.content);
        // Clicks the content view's first child; the menu is then read as the second child.
        content.getChildAt(0).performClick();
        DeepLinkManager.updateUserNotification(game, token, false, print);
        DeepLinkManager.gameTracking(game, "setUserSn", "SN0001");
        DeepLinkManager.gameTracking(game, "level_up", "3");
        // A hundred rounds of 20 ms sleeps give background work real time, and each idle() runs
        // main-looper tasks queued so far before the menu is read.
        for (int i = 0; i < 100; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        ViewGroup menu = (ViewGroup) content.getChildAt(1);
        System.out.println("float ball item 0: " + ((TextView) menu.getChildAt(0)).getText());
        // Expects the eighth menu child to be a ViewGroup whose second child is a TextView; a
        // different layout breaks these casts.
        System.out.println("float ball red dot: " + ((TextView) ((ViewGroup) menu.getChildAt(7)).getChildAt(1)).getText());

        // Login: the landing page opens, and the deep link it ends on reaches the callback
        DeepLinkManager.openURL(game, "https://f2e.example/landing", print);
        // Robolectric records started intents without launching them, so the activity is built
        // here from that intent.
        Intent intent = shadowOf(game).getNextStartedActivity();
        Activity login = Robolectric.buildActivity(AuthenticationActivity.class, intent).setup().get();
        WebView page = (WebView) ((ViewGroup) login.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("login page: " + shadowOf(page).getLastLoadedUrl());
        // Hands the deep link straight to the WebViewClient, as if the page had navigated there.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "h365example://login?token=" + token);
    }
}
