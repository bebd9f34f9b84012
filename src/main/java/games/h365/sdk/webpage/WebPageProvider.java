/*
 * Opens portal pages as full-screen dialogs that hold a WebView over the calling activity. Each
 * public method only chooses the page URL and its name and value pairs. showPage appends the pairs
 * in order, then on the UI thread builds the dialog, shows it, loads the page, and calls the
 * optional CloseCallback when the dialog is dismissed. Only the notification page passes a
 * CloseCallback.
 */
package games.h365.sdk.webpage;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import games.h365.sdk.CloseCallback;

// The in game portal's web pages, each shown over the game
public class WebPageProvider {
    private static final String TAG = "WebPageProvider";

    public void openNotificationPage(Activity activity, String url, String token, String channel, String languageCode, String version, CloseCallback closeCallback) {
        // The order of the pairs sets their order in the URL: token, channel, lang, version.
        showPage(activity, url, closeCallback, "token", token, "channel", channel, "lang", languageCode, "version", version);
    }

    public void openAds(Activity activity, String url, String placement, String channel, String languageCode, String version) {
        showPage(activity, url, null, "placement", placement, "channel", channel, "lang", languageCode, "version", version);
    }

    public void openTopUpHCoinsPage(Activity activity, String url, String token, String channel, String languageCode, String version) {
        showPage(activity, url, null, "token", token, "channel", channel, "lang", languageCode, "version", version);
    }

    public void openTransactionRecordPage(Activity activity, String url, String token, String languageCode, String version) {
        showPage(activity, url, null, "token", token, "lang", languageCode, "version", version);
    }

    public void openForgotPasswordPage(Activity activity, String f2eDomain, String channel, String languageCode, String version) {
        // This page's URL is built from the web domain instead of being passed in whole.
        showPage(activity, f2eDomain + "/forgot-password", null, "channel", channel, "lang", languageCode, "version", version);
    }

    public void openFAQPage(Activity activity, String url, String languageCode, String version) {
        showPage(activity, url, null, "lang", languageCode, "version", version);
    }

    public void openLiveChatPage(Activity activity, String url, String userName, String userEmail, String userSn, String userId, String channel, String languageCode, String version) {
        // Empty user fields still appear as empty parameters, as in userName=&userEmail=.
        showPage(activity, url, null, "userName", userName, "userEmail", userEmail, "userSn", userSn, "userId", userId,
                "channel", channel, "lang", languageCode, "version", version);
    }

    public void openNoticePage(Activity activity, String url, String languageCode, String version) {
        showPage(activity, url, null, "lang", languageCode, "version", version);
    }

    // Show the page with its query parameters (name, value, ...) in a WebView over the game
    private void showPage(Activity activity, String url, CloseCallback closeCallback, String... parameters) {
        Uri.Builder builder = Uri.parse(url).buildUpon();
        for (int i = 0; i < parameters.length; i += 2) {
            builder.appendQueryParameter(parameters[i], parameters[i + 1]);
        }
        String pageUrl = builder.build().toString();
        // Logs the URL before the parameters are added, so tokens and user values stay out of the
        // log.
        Log.i(TAG, "open page : " + url);
        // The URL is built on the caller's thread, but the dialog and WebView must be created on
        // the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WebView webView = new WebView(activity);
                webView.getSettings().setJavaScriptEnabled(true);
                webView.setWebViewClient(new WebViewClient());
                Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                dialog.setContentView(webView);
                // Fires for any dismissal, including a cancel with the back button, so the
                // callback runs however the page is closed.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        if (closeCallback != null) {
                            closeCallback.onCallback();
                        }
                    }
                });
                dialog.show();
                webView.loadUrl(pageUrl);
            }
        });
    }
}
