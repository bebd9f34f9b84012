/*
 * Opens a URL in a full-screen WebView in its own activity and hands the first non-web navigation
 * back to the game as a deep link. A caller uses authenticate, or start from a subclass, which
 * puts the URL into an intent extra that onCreate reads back and loads. Links with the http or
 * https scheme stay in the page; any other scheme becomes an ACTION_VIEW intent for
 * DeepLinkManager.receiveLoginData, and the activity then finishes.
 */
package games.h365.sdk.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import games.h365.sdk.DeepLinkManager;

// Shows an H365 page; the deep link it ends on goes back to the game
public class AuthenticationActivity extends Activity {
    private static final String TAG = "AuthenticationActivity";
    private static final String EXTRA_URL = "games.h365.sdk.URL";

    // Open the H365 Sign landing page
    public static void authenticate(Activity activity, String landingPageURL) {
        start(activity, AuthenticationActivity.class, landingPageURL);
    }

    /**
     * Protected so a subclass such as PaymentActivity can open its own activity class under the
     * same extra key that onCreate reads.
     */
    protected static void start(Activity activity, Class<? extends AuthenticationActivity> page, String url) {
        Intent intent = new Intent(activity, page);
        intent.putExtra(EXTRA_URL, url);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);
                if ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) {
                    return false;
                }
                Log.i(TAG, "deep link : " + uri.getScheme() + "://" + uri.getHost());
                DeepLinkManager.receiveLoginData(new Intent(Intent.ACTION_VIEW, uri));
                // Finishing returns the player to the game once the link is handed over; returning
                // true stops the WebView from trying to load the custom scheme.
                finish();
                return true;
            }
        });
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra(EXTRA_URL));
    }
}
