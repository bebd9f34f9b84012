/*
 * Exposes the SDK to a game as static entry points that take a DeepLinkCallback. Each public
 * method stores that callback in one shared static slot, does its work through token, profile,
 * environment, portal and web-page helpers, and usually reports a string through onSuccess right
 * away. All state lives in static fields. Language, version, channel, the cached profile manager
 * and the coin and unread-message totals set by one call are therefore seen by every later call.
 * initFloatBall registers the floating-ball listeners, which read the stored token to open portal
 * pages or refresh the coin balance. Balance and unread counts are fetched over HTTP and pushed to
 * the UI through Handler messages.
 */
package games.h365.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

import games.h365.sdk.activity.AuthenticationActivity;
import games.h365.sdk.activity.PaymentActivity;
import games.h365.sdk.api.H365API;
import games.h365.sdk.auth.TokenManager;
import games.h365.sdk.auth.UserProfileManager;
import games.h365.sdk.dataanalyst.DataAnalystManager;
import games.h365.sdk.environment.EnvironmentManager;
import games.h365.sdk.floatballwidget.FloatBallManager;
import games.h365.sdk.floatballwidget.floatball.FloatBallConfig;
import games.h365.sdk.floatballwidget.utils.DensityUtil;
import games.h365.sdk.floatballwidget.utils.SPUtils;
import games.h365.sdk.ingameportal.InGamePortalManager;
import games.h365.sdk.mail.MailProvider;
import games.h365.sdk.util.PreferenceStorage;
import games.h365.sdk.util.SystemInfo;
import games.h365.sdk.webpage.WebPageProvider;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class DeepLinkManager {
    private static final String TAG = "DeepLinkManager";
    /**
     * Preference key whose stored true value marks that checkFirstTimeStart has already run on
     * this install.
     */
    private static final String KEY_INSTALL = "games.h365.sdk.INSTALL";
    /**
     * A single shared callback slot that nearly every public method overwrites; receiveLoginData
     * and the notification close handler report to whatever it holds at that moment, which is the
     * callback stored most recently.
     */
    private static DeepLinkCallback callback;
    private static UserProfileManager userProfileManager;
    /**
     * Portal URLs set by setPortalConfig are kept in this manager and read back when floating-ball
     * items or overlays open pages.
     */
    private static InGamePortalManager inGamePortalManager = new InGamePortalManager();
    private static EnvironmentManager environmentManager = new EnvironmentManager();
    private static MailProvider mailProvider = new MailProvider();
    private static WebPageProvider webPageProvider = new WebPageProvider();
    /**
     * Default locale code passed to every portal page until setLanguage replaces it; version and
     * channel start empty, and channel is filled from the manifest on first use.
     */
    private static String languageCode = "zh-CN";
    private static String version = "";
    private static String channel = "";
    /**
     * Only cleanToken reads this flag: when it is true, the red-dot reset on the floating ball is
     * skipped.
     */
    private static boolean hideLogo = false;
    /**
     * Running totals written from HTTP callbacks and read by the Handlers that update the floating
     * ball; a failed fetch leaves the last value in place.
     */
    private static int totalCoinAmt = 0;
    private static int totalUnreadMsgAmt = 0;
    private static DataAnalystManager dataAnalystManager;
    /**
     * Set once the notification overlay has opened automatically; nothing here resets it, so the
     * auto-show happens at most once per process.
     */
    private static boolean isNotificationAutoShowed = false;

    // 解析從 browser 或其他 activity 帶過來的資料
    public static void receiveLoginData(Intent intent) {
        // Reports the Intent's data URI as text, or an empty string when the Intent or its data is
        // null; nothing is sent when no callback is stored, and the result goes to whichever
        // callback the latest call stored.
        if (callback != null) {
            Uri data = intent == null ? null : intent.getData();
            String dataStr = data == null ? "" : data.toString();
            callback.onSuccess(dataStr);
        }
    }

    // 判斷是否首次啟動遊戲
    public static void checkFirstTimeStart(Activity startActivity, DeepLinkCallback callback) {
        // The callback is stored and then called directly, so a null callback throws
        // NullPointerException here, as it does in most public methods below.
        DeepLinkManager.callback = callback;
        PreferenceStorage storage = new PreferenceStorage(startActivity);
        // isFirstTimeStart is true only while the stored flag is not true; the flag is written at
        // once, so one run reports the string "true" and later runs on the same install report
        // "false".
        boolean isFirstTimeStart = !storage.retrieveBoolean(KEY_INSTALL);
        if (isFirstTimeStart) {
            storage.store(KEY_INSTALL, true);
        }
        DeepLinkManager.callback.onSuccess(String.valueOf(isFirstTimeStart));
    }

    // 開啟 H365 Sign 登入流程的網頁
    public static void openURL(Activity startActivity, String landingPageURL, DeepLinkCallback callback) {
        // Stores the callback without calling it, then starts the sign-in page; a later
        // receiveLoginData call delivers to this stored callback, provided no other call has
        // replaced it in between.
        DeepLinkManager.callback = callback;
        AuthenticationActivity.authenticate(startActivity, landingPageURL);
    }

    // 儲存 H365 Sign 的使用者 token
    public static void setToken(Activity startActivity, String token, DeepLinkCallback callback) {
        DeepLinkManager.callback = callback;
        TokenManager tokenManager = new TokenManager(startActivity);
        tokenManager.saveToken(token);
        // The saved token itself is echoed back as the success value.
        DeepLinkManager.callback.onSuccess(token);
    }

    // 讀取 H365 Sign 的使用者 token
    public static void getToken(Activity startActivity, DeepLinkCallback callback) {
        DeepLinkManager.callback = callback;
        TokenManager tokenManager = new TokenManager(startActivity);
        String token = tokenManager.getToken();
        DeepLinkManager.callback.onSuccess(token);
    }

    // 刪除 H365 Sign 的使用者 token
    public static void cleanToken(Activity startActivity, DeepLinkCallback callback) {
        DeepLinkManager.callback = callback;
        TokenManager tokenManager = new TokenManager(startActivity);
        tokenManager.clearToken();
        // Logging out zeroes the unread count so the notification item loses its red dot; the
        // update is posted to the UI thread, and it is skipped once setHideLogo has been called.
        totalUnreadMsgAmt = 0;
        if (!hideLogo) {
            startActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    FloatBallManager.getInstance().setNotificationItemRedDot(totalUnreadMsgAmt);
                }
            });
        }
        DeepLinkManager.callback.onSuccess("The token is removed");
    }

    // Initiate client device info
    public static void initDeviceInfo(Activity startActivity, DeepLinkCallback callback) {
        // SystemInfo is handed the Activity for both ID lookups, and success is reported straight
        // after those calls return.
        SystemInfo.getAdvertisingIdInfo(startActivity);
        SystemInfo.getAppSetId(startActivity);
        DeepLinkManager.callback = callback;
        DeepLinkManager.callback.onSuccess("Device info is initialed");
    }

    // Get Android's GAID
    public static void getGAID(DeepLinkCallback callback) {
        // No Activity is passed here, so the result is whatever SystemInfo returns from its own
        // state at this moment.
        String id = SystemInfo.getGAID();
        DeepLinkManager.callback = callback;
        DeepLinkManager.callback.onSuccess(id);
    }

    // Get Android App Set ID
    public static void getAppSetId(DeepLinkCallback callback) {
        String id = SystemInfo.getAppSetId();
        DeepLinkManager.callback = callback;
        DeepLinkManager.callback.onSuccess(id);
    }

    // Get Device SSAID
    public static void getSSAID(Activity startActivity, DeepLinkCallback callback) {
        String id = SystemInfo.getSSAID(startActivity);
        DeepLinkManager.callback = callback;
        DeepLinkManager.callback.onSuccess(id);
    }

    // Get H365 User Id
    public static void getUserId(Activity startActivity, DeepLinkCallback callback) {
        DeepLinkManager.callback = callback;
        // The profile manager is built from the first Activity seen and then shared by every
        // profile method and by the floating-ball item listener.
        if (userProfileManager == null) {
            userProfileManager = new UserProfileManager(startActivity);
        }
        String id = userProfileManager.getUserId();
        DeepLinkManager.callback.onSuccess(id);
    }

    // Get H365 User SN
    public static void getUserSn(Activity startActivity, DeepLinkCallback callback) {
        DeepLinkManager.callback = callback;
        if (userProfileManager == null) {
            userProfileManager = new UserProfileManager(startActivity);
        }
        String id = userProfileManager.getUserSn();
        DeepLinkManager.callback.onSuccess(id);
    }

    // Set and Save H365 User Id & SN
    public static void setUserProfile(Activity startActivity, String userId, String userSn, DeepLinkCallback callback) {
        if (userProfileManager == null) {
            userProfileManager = new UserProfileManager(startActivity);
        }
        DeepLinkManager.callback = callback;
        userProfileManager.setUserProfile(userId, userSn);
        DeepLinkManager.callback.onSuccess("User profile is set");
    }

    // Clean H365 User Id & SN
    public static void cleanUserProfile(Activity startActivity, DeepLinkCallback callback) {
        DeepLinkManager.callback = callback;
        if (userProfileManager == null) {
            userProfileManager = new UserProfileManager(startActivity);
        }
        // Clearing goes through the same setter with empty strings, so later getUserId and
        // getUserSn calls report what the manager holds for those empty values.
        userProfileManager.setUserProfile("", "");
        DeepLinkManager.callback.onSuccess("The user profile is removed");
    }

    // Initiate In Game Portal's float ball
    public static void initFloatBall(Activity startActivity, boolean isFloatBallDraggable, DeepLinkCallback callback) {
        DeepLinkManager.callback = callback;
        // 在未設置參數時，先清空紀錄
        SPUtils.clear(startActivity);
        // 初始化悬浮球效果
        int size = DensityUtil.dip2px(startActivity, 50f);
        // The ball is 50 dp converted to pixels for this screen and pinned bottom-left; SPUtils
        // records were cleared just before, so the ball starts without previously stored values.
        FloatBallConfig config = new FloatBallConfig(size, isFloatBallDraggable, FloatBallConfig.Gravity.LEFT_BOTTOM);
        FloatBallManager.getInstance().init(startActivity, config);
        // Both listeners capture startActivity and use it for every later click on the ball or its
        // items.
        setFloatBallClick(startActivity);
        setFloatBallItemClick(startActivity);
        DeepLinkManager.callback.onSuccess("Floating ball is initialed");
    }

    // Hide the hotspot float ball
    public static void hideFloatingBall(DeepLinkCallback callback) {
        DeepLinkManager.callback = callback;
        // Unlike showFloatingBall, hide runs on the calling thread rather than being posted to the
        // UI thread.
        FloatBallManager.getInstance().hide();
        DeepLinkManager.callback.onSuccess("Floating ball is hidden");
    }

    // Show the hotspot float ball
    public static void showFloatingBall(Activity startActivity, DeepLinkCallback callback) {
        DeepLinkManager.callback = callback;
        startActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FloatBallManager.getInstance().show();
            }
        });
        // Success is reported as soon as show is posted, possibly before the ball has appeared.
        DeepLinkManager.callback.onSuccess("Floating ball is shown");
    }

    // Set float ball setting config
    public static void setPortalConfig(
            String portalSetting,
            String transactionRecord,
            String ads,
            String announcement,
            String notification,
            String topUp,
            String faq,
            String onlineService,
            String mail,
            DeepLinkCallback callback) {
        if (inGamePortalManager == null) {
            inGamePortalManager = new InGamePortalManager();
        }
        DeepLinkManager.callback = callback;
        // Stores the nine portal strings; the page-URL getters used by the item listener and the
        // overlay methods read back from this manager.
        inGamePortalManager.setInGamePortalConfig(portalSetting, transactionRecord, ads, announcement,
                notification, topUp, faq, onlineService, mail);
        DeepLinkManager.callback.onSuccess("In game portal's config is set");
    }

    // Set app language and locale
    public static void setLanguage(Activity startActivity, String languageCode, DeepLinkCallback callback) {
        DeepLinkManager.languageCode = languageCode;
        DeepLinkManager.callback = callback;
        // Web Language
        String language = DeepLinkManager.languageCode.substring(0, 2);
        String country = DeepLinkManager.languageCode.length() < 5 ? "" : DeepLinkManager.languageCode.substring(3, 5);
        Locale locale = new Locale(language, country);
        // Both the JVM default locale and the base context's resource configuration are changed,
        // so resource lookups through that context follow the new language.
        Locale.setDefault(locale);
        Configuration config = startActivity.getBaseContext().getResources().getConfiguration();
        config.locale = locale;
        startActivity.getBaseContext().getResources().updateConfiguration(config,
                startActivity.getBaseContext().getResources().getDisplayMetrics());
        Log.i(TAG, "languageCode : " + DeepLinkManager.languageCode);
        Log.i(TAG, "language : " + locale.getLanguage());
        Log.i(TAG, "country : " + country);

        DeepLinkManager.callback.onSuccess("Language is set");
    }

    // Get Channel ID from Manifest settings
    private static String getChannel(Activity startActivity) {
        // Falls back to "Organic" when H365_CHANNEL is absent, empty or not a string value, or
        // when the package lookup fails, so the result is never null or empty.
        int flags = PackageManager.GET_META_DATA;
        String tmpChannel = null;
        try {
            ApplicationInfo ai = startActivity.getPackageManager().getApplicationInfo(startActivity.getPackageName(), flags);
            Bundle bundle = ai.metaData == null ? new Bundle() : ai.metaData;
            tmpChannel = bundle.getString("H365_CHANNEL");
            if (tmpChannel == null || tmpChannel.isEmpty()) {
                tmpChannel = "Organic";
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.i(TAG, "channel id is null");
            tmpChannel = "Organic";
        }
        return tmpChannel;
    }

    // Get Channel ID from Manifest settings
    public static void getChannel(Activity startActivity, DeepLinkCallback callback) {
        DeepLinkManager.callback = callback;
        // The manifest is read only while channel is empty; the helper never returns empty, so the
        // first lookup stays cached for the rest of the process.
        if (channel.isEmpty()) {
            channel = getChannel(startActivity);
        }
        DeepLinkManager.callback.onSuccess(channel);
    }

    // Set Game version
    public static void setVersion(Activity startActivity, String version, DeepLinkCallback callback) {
        DeepLinkManager.callback = callback;
        // The version is passed to every portal page opened afterwards.
        DeepLinkManager.version = version;
        DeepLinkManager.callback.onSuccess(version);
    }

    // Hide the logo
    public static void setHideLogo() {
        // No call sets this back to false, so once hidden, cleanToken stops touching the red dot
        // for the rest of the process.
        hideLogo = true;
    }

    // Set API and web domains
    public static void setEnvironment(String apiDomain, String f2eDomain, String landingPage, DeepLinkCallback callback) {
        if (environmentManager == null) {
            environmentManager = new EnvironmentManager();
        }
        DeepLinkManager.callback = callback;
        // updateUserProfile and updateUserNotification do nothing while the API domain set here is
        // null or empty.
        environmentManager.setEnvironment(apiDomain, f2eDomain, landingPage);
        DeepLinkManager.callback.onSuccess("Environment is set");
    }

    // Get SDK Setting Config Api Url from Manifest
    public static void getSDKConfigURLFromManifest(Activity startActivity, DeepLinkCallback callback) {
        int flags = PackageManager.GET_META_DATA;
        // url starts empty, so a failed package lookup, a missing SDK_CONFIG_URL key or an empty
        // value all report an empty string; the two methods below follow the same pattern with
        // their own keys.
        String url = "";
        DeepLinkManager.callback = callback;
        try {
            ApplicationInfo ai = startActivity.getPackageManager().getApplicationInfo(startActivity.getPackageName(), flags);
            Bundle bundle = ai.metaData == null ? new Bundle() : ai.metaData;
            url = bundle.getString("SDK_CONFIG_URL");
            if (url != null && !url.isEmpty()) {
                Log.i(TAG, "manifest's sdk config url : " + url);
            } else {
                url = "";
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.i(TAG, "manifest's sdk config url is null");
        }
        DeepLinkManager.callback.onSuccess(url);
    }

    // Get Domain Config Api Url from Manifest
    public static void getDomainConfigURLFromManifest(Activity startActivity, DeepLinkCallback callback) {
        int flags = PackageManager.GET_META_DATA;
        String url = "";
        DeepLinkManager.callback = callback;
        try {
            ApplicationInfo ai = startActivity.getPackageManager().getApplicationInfo(startActivity.getPackageName(), flags);
            Bundle bundle = ai.metaData == null ? new Bundle() : ai.metaData;
            url = bundle.getString("DOMAIN_CONFIG_URL");
            if (url != null && !url.isEmpty()) {
                Log.i(TAG, "manifest's domain config url : " + url);
            } else {
                url = "";
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.i(TAG, "manifest's domain config url is null");
        }
        DeepLinkManager.callback.onSuccess(url);
    }

    // Get Custom Event Record Domain Api Url from Manifest
    public static void getCustomEventRecordDomainURLFromManifest(Activity startActivity, DeepLinkCallback callback) {
        int flags = PackageManager.GET_META_DATA;
        String url = "";
        DeepLinkManager.callback = callback;
        try {
            ApplicationInfo ai = startActivity.getPackageManager().getApplicationInfo(startActivity.getPackageName(), flags);
            Bundle bundle = ai.metaData == null ? new Bundle() : ai.metaData;
            url = bundle.getString("EVENT_RECORD_DOMAIN_URL");
            if (url != null && !url.isEmpty()) {
                Log.i(TAG, "manifest's custom event record domain url : " + url);
            } else {
                url = "";
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.i(TAG, "manifest's event record url is null");
        }
        DeepLinkManager.callback.onSuccess(url);
    }

    // Open the payment page
    public static void openPaymentURL(Activity startActivity, String item, String price, String uniqueID, DeepLinkCallback callback) {
        DeepLinkManager.callback = callback;
        // Stores the callback without calling it, then opens the payment page with the item, price
        // and unique ID as given.
        PaymentActivity.openPaymentURL(startActivity, item, price, uniqueID);
    }

    private static void setFloatBallItemClick(Activity startActivity) {
        FloatBallManager.getInstance().setOnFloatBallItemClickListener(new FloatBallManager.OnFloatBallItemClickListener() {
            @Override
            public void onClick(View view, int position) {
                // Helpers and channel are rebuilt or looked up on each click when missing, so
                // items still work if setup methods were skipped.
                if (userProfileManager == null) {
                    userProfileManager = new UserProfileManager(startActivity);
                }
                if (inGamePortalManager == null) {
                    inGamePortalManager = new InGamePortalManager();
                }
                if (mailProvider == null) {
                    mailProvider = new MailProvider();
                }
                if (webPageProvider == null) {
                    webPageProvider = new WebPageProvider();
                }
                if (channel.isEmpty()) {
                    channel = getChannel(startActivity);
                }

                //Get H365 Sign Service Token
                TokenManager tokenManager = new TokenManager(startActivity);
                // The token is read fresh on every click, so logging in or out takes effect
                // without registering the listener again.
                String serviceToken = tokenManager.getToken();
                // actionTag is used only for logging.
                String actionTag = "";

                // Positions map to items: 0 is balance sync, 1 top-up, 2 transaction record, 3
                // change password, 4 FAQ, 5 customer service, 6 notice and 7 notification, and any
                // other position does nothing. Items 0, 1, 2 and 7 need a non-empty token and
                // otherwise show the login-required dialog.
                switch (position) {
                    case 0: {
                        actionTag = "Sync H Coins Balance";
                        Log.i(TAG, actionTag);
                        if (serviceToken == null || serviceToken.isEmpty()) {
                            Log.i(TAG, "serviceToken Empty");
                            showDialog(startActivity, startActivity.getString(R.string.need_login_tips_title), startActivity.getString(R.string.need_login_tips_msg), startActivity.getString(R.string.understand));
                        } else updateUserProfile(startActivity, serviceToken, null);
                        break;
                    }

                    case 1: {
                        actionTag = "Top up H coins";
                        Log.i(TAG, actionTag);
                        if (serviceToken == null || serviceToken.isEmpty()) {
                            Log.i(TAG, "serviceToken Empty");
                            showDialog(startActivity, startActivity.getString(R.string.need_login_tips_title), startActivity.getString(R.string.need_login_tips_msg), startActivity.getString(R.string.understand));
                        } else
                            webPageProvider.openTopUpHCoinsPage(startActivity, inGamePortalManager.getTopUpPageUrl(), serviceToken, channel, languageCode, version);
                        break;
                    }

                    case 2: {
                        actionTag = "Transaction Record";
                        Log.i(TAG, actionTag);
                        if (serviceToken == null || serviceToken.isEmpty()) {
                            Log.i(TAG, "serviceToken Empty");
                            showDialog(startActivity, startActivity.getString(R.string.need_login_tips_title), startActivity.getString(R.string.need_login_tips_msg), startActivity.getString(R.string.understand));
                        } else
                            webPageProvider.openTransactionRecordPage(startActivity, inGamePortalManager.getTransactionRecordPageUrl(), serviceToken, languageCode, version);
                        break;
                    }

                    case 3: {
                        actionTag = "Change Password";
                        Log.i(TAG, actionTag);
                        // Uses the front-end domain from the environment instead of a portal URL,
                        // and needs no token.
                        webPageProvider.openForgotPasswordPage(startActivity, environmentManager.getF2EDomain(), channel, languageCode, version);
                        break;
                    }

                    case 4: {
                        actionTag = "FAQ";
                        Log.i(TAG, actionTag);
                        webPageProvider.openFAQPage(startActivity, inGamePortalManager.getFaqPageUrl(), languageCode, version);
                        break;
                    }

                    case 5: {
                        actionTag = "CS";
                        Log.i(TAG, actionTag);
                        // The two empty strings are passed as given; the user SN and ID come from
                        // the profile manager and are empty after cleanUserProfile.
                        webPageProvider.openLiveChatPage(startActivity, inGamePortalManager.getWebSiteUrl(), "", "", userProfileManager.getUserSn(), userProfileManager.getUserId(), channel, languageCode, version);
                        break;
                    }

                    case 6: {
                        actionTag = "Notice";
                        Log.i(TAG, actionTag);
                        webPageProvider.openNoticePage(startActivity, inGamePortalManager.getNoticePageUrl(), languageCode, version);
                        break;
                    }

                    case 7: {
                        actionTag = "Notification";
                        Log.i(TAG, actionTag);
                        if (serviceToken == null || serviceToken.isEmpty()) {
                            Log.i(TAG, "serviceToken Empty");
                            showDialog(startActivity, startActivity.getString(R.string.need_login_tips_title), startActivity.getString(R.string.need_login_tips_msg), startActivity.getString(R.string.understand));
                        } else
                            showNotificationOverlay(startActivity, null);
                        break;
                    }
                }
            }
        });
    }

    private static void setFloatBallClick(Activity startActivity) {
        FloatBallManager.getInstance().setOnFloatBallClickListener(new FloatBallManager.OnFloatBallClickListener() {
            @Override
            public void onClick() {
                // Tapping the ball refreshes the balance even without a token, in which case
                // updateUserProfile shows 0.
                TokenManager tokenManager = new TokenManager(startActivity);
                String serviceToken = tokenManager.getToken();
                updateUserProfile(startActivity, serviceToken, null);
            }
        });
    }

    // Show Alert
    private static void showDialog(Activity activity, String title, String message, String buttonText) {
        // Each part is added only when non-empty, so all-empty arguments give a bare dialog; the
        // button's empty listener relies on AlertDialog dismissing itself when a button is
        // clicked.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert);
        if (title != null && !title.isEmpty()) {
            alertDialog.setTitle(title);
        }
        if (message != null && !message.isEmpty()) {
            alertDialog.setMessage(message);
        }
        if (buttonText != null && !buttonText.isEmpty()) {
            alertDialog.setPositiveButton(buttonText,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
        }
        alertDialog.show();
    }

    private static void updateUserProfile(Activity startActivity, String serviceToken, DeepLinkCallback callback) {
        // Nothing happens at all, not even a callback, while the API domain is null or empty.
        if (environmentManager.getApiDomain() != null && !environmentManager.getApiDomain().isEmpty()) {
            // The no-argument Handler binds to the calling thread's Looper, so this must run on a
            // thread that has one, such as the UI thread where the ball listeners fire. Message 0
            // shows the "updating" text, and message 1 shows totalCoinAmt.
            final Handler updateUserProfileHandler = new Handler() {
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case 0: {
                            FloatBallManager.getInstance().updateHCoinsBalanceText(startActivity.getString(R.string.updating));
                            break;
                        }
                        case 1: {
                            FloatBallManager.getInstance().updateHCoinsBalanceText(String.valueOf(totalCoinAmt));
                            break;
                        }
                    }
                }
            };
            if (serviceToken == null || serviceToken.isEmpty()) {
                // Without a token the balance is reset to 0 and shown as 0, and a non-null
                // callback hears "Invalid Token".
                totalCoinAmt = 0;
                // The message is sent from a short-lived thread, but the Handler still processes
                // it on its own Looper thread.
                new Thread() {
                    @Override
                    public void run() {
                        //Receive from other thread using Message
                        Message msg = new Message();
                        msg.what = 1;
                        updateUserProfileHandler.sendMessage(msg);
                    }
                }.start();
                if (callback != null) {
                    callback.onFailure("Invalid Token");
                }
            } else {
                HttpCallback httpCallback = new HttpCallback() {
                    @Override
                    public void onCallback(HttpResult result) {
                        try {
                            if (result.data != null) {
                                JSONObject oldJson = new JSONObject(result.data);
                                JSONObject newJson = oldJson.getJSONObject("data");
                                Log.i(TAG, newJson.toString());
                                // getString and getInt require each key, so a missing key or a
                                // non-numeric coin field throws JSONException, which is handled
                                // below and leaves totalCoinAmt at its previous value.
                                String userEmail = newJson.getString("userEmail");
                                String avatarUrl = newJson.getString("pictureUrl");
                                String userId = newJson.getString("userName");
                                String userSN = newJson.getString("nickName");
                                int free = newJson.getInt("freeCoinAmt");
                                int paid = newJson.getInt("paidCoinAmt");
                                // The shown balance is free plus paid coins; for example, 30 free
                                // and 70 paid give 100.
                                totalCoinAmt = free + paid;
                                Log.i(TAG, "H coins balance : " + totalCoinAmt);
                                if (callback != null) {
                                    callback.onSuccess(newJson.toString());
                                }
                            } else {
                                // 得到錯誤字串
                                Log.i(TAG, result.exception);
                                if (callback != null) {
                                    callback.onFailure(result.exception);
                                }
                            }
                        } catch (JSONException ex) {
                            Log.i(TAG, ex.getMessage());
                            if (callback != null) {
                                callback.onFailure(ex.getMessage());
                            }
                        }
                        // Sent after success and failure alike, so the text leaves the "updating"
                        // state and shows the last known total.
                        new Thread() {
                            @Override
                            public void run() {
                                //Receive from other thread using Message
                                Message msg = new Message();
                                msg.what = 1;
                                updateUserProfileHandler.sendMessage(msg);
                            }
                        }.start();
                    }
                };

                // Puts the balance text into the "updating" state while the request runs.
                new Thread() {
                    @Override
                    public void run() {
                        //Receive from other thread using Message
                        Message msg = new Message();
                        msg.what = 0;
                        updateUserProfileHandler.sendMessage(msg);
                    }
                }.start();
                H365API.getUser(environmentManager.getApiDomain(), serviceToken, httpCallback);
            }
        }
    }

    // Show Notification Web Page
    public static void showNotificationOverlay(Activity startActivity, DeepLinkCallback callback) {
        // Helpers and channel are restored when missing, as in the item listener.
        if (inGamePortalManager == null) {
            inGamePortalManager = new InGamePortalManager();
        }
        if (webPageProvider == null) {
            webPageProvider = new WebPageProvider();
        }
        if (channel.isEmpty()) {
            channel = getChannel(startActivity);
        }
        // The callback may be null here; the close handler checks for null, unlike most methods in
        // this class.
        DeepLinkManager.callback = callback;
        //Get H365 Sign Service Token
        TokenManager tokenManager = new TokenManager(startActivity);
        String serviceToken = tokenManager.getToken();
        // Nothing is reported when the page opens. On close, the unread count is refreshed without
        // auto-show, and the callback stored at that moment, which another call may have replaced,
        // receives success.
        webPageProvider.openNotificationPage(startActivity, inGamePortalManager.getNotificationPageUrl(), serviceToken, channel, languageCode, version, new CloseCallback() {
            @Override
            public void onCallback() {
                updateUserNotification(startActivity, serviceToken, false, null);
                if (DeepLinkManager.callback != null) {
                    DeepLinkManager.callback.onSuccess("The notification overlay is opened");
                }
            }
        });
    }

    public static void updateUserNotification(Activity startActivity, String serviceToken, boolean isNeedAutoShowNotification, DeepLinkCallback callback) {
        // The whole method is skipped, callback included, while the API domain is null or empty.
        if (environmentManager.getApiDomain() != null && !environmentManager.getApiDomain().isEmpty()) {
            // Same Looper requirement as updateUserProfile. msg.what carries the unread count, or
            // -1 while loading, and every value is applied to the red dot on the UI thread.
            final Handler updateUserNotificationHandler = new Handler() {
                public void handleMessage(Message msg) {
                    startActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            FloatBallManager.getInstance().setNotificationItemRedDot(msg.what);
                        }
                    });
                    if (msg.what < 0) {
                        // Loading State
                    } else {
                        // Auto-show needs all three: it was requested, it has not happened yet in
                        // this process, and at least one message is unread. A count of 3 with the
                        // flag true opens the overlay once; later refreshes report the count
                        // instead.
                        if (!isNotificationAutoShowed && isNeedAutoShowNotification && msg.what > 0) {
                            isNotificationAutoShowed = true;
                            showNotificationOverlay(startActivity, callback);
                        } else {
                            if (callback != null) {
                                // Reports the shared total as text. After an onFailure in this
                                // method, the follow-up message still arrives, so one callback can
                                // receive onFailure and then onSuccess.
                                callback.onSuccess(String.valueOf(totalUnreadMsgAmt));
                            }
                        }
                    }
                }
            };
            if (serviceToken == null || serviceToken.isEmpty()) {
                // Without a token the count drops to 0, which clears the red dot.
                totalUnreadMsgAmt = 0;
                new Thread() {
                    @Override
                    public void run() {
                        //Receive from other thread using Message
                        Message msg = new Message();
                        msg.what = 0;
                        updateUserNotificationHandler.sendMessage(msg);
                    }
                }.start();
                if (callback != null) {
                    callback.onFailure("Invalid Token");
                }
            } else {
                HttpCallback httpCallback = new HttpCallback() {
                    @Override
                    public void onCallback(HttpResult result) {
                        try {
                            if (result.data != null) {
                                JSONObject oldJson = new JSONObject(result.data);
                                JSONObject newJson = oldJson.getJSONObject("data");
                                // A missing data object or unread key throws JSONException, and
                                // the previous count is then shown.
                                totalUnreadMsgAmt = newJson.getInt("unread");
                                Log.i(TAG, "User's unread message : " + totalUnreadMsgAmt);
                            } else {
                                // 得到錯誤字串
                                Log.i(TAG, result.exception);
                                if (callback != null) {
                                    callback.onFailure(result.exception);
                                }
                            }
                        } catch (JSONException ex) {
                            Log.i(TAG, ex.getMessage());
                            if (callback != null) {
                                callback.onFailure(ex.getMessage());
                            }
                        }
                        // start new thread to handle UI
                        new Thread() {
                            @Override
                            public void run() {
                                //Receive from other thread using Message
                                Message msg = new Message();
                                // Sent on success and failure alike, carrying the current shared
                                // total.
                                msg.what = totalUnreadMsgAmt;
                                updateUserNotificationHandler.sendMessage(msg);
                            }
                        }.start();
                    }
                };

                new Thread() {
                    @Override
                    public void run() {
                        //Receive from other thread using Message
                        Message msg = new Message();
                        // -1 marks the loading state; the handler passes it to the red dot and
                        // ignores it otherwise.
                        msg.what = -1;
                        updateUserNotificationHandler.sendMessage(msg);
                    }
                }.start();
                H365API.getUserNotification(environmentManager.getApiDomain(), serviceToken, httpCallback);
            }
        }
    }

    // Show Ads Web Page
    public static void showAdsOverlay(Activity startActivity, String placement, DeepLinkCallback callback) {
        if (inGamePortalManager == null) {
            inGamePortalManager = new InGamePortalManager();
        }
        if (webPageProvider == null) {
            webPageProvider = new WebPageProvider();
        }
        if (channel.isEmpty()) {
            channel = getChannel(startActivity);
        }
        DeepLinkManager.callback = callback;

        // The placement is forwarded unchanged with channel, language and version, and success is
        // reported right after the page is opened.
        webPageProvider.openAds(startActivity, inGamePortalManager.getAdsPageUrl(), placement, channel, languageCode, version);
        DeepLinkManager.callback.onSuccess("The Ads overlay is opened");
    }

    public static void gameTracking(Activity startActivity, String trackingKey, String trackingValue) {
        // The analytics manager is created from the first Activity passed and then reused.
        if (dataAnalystManager == null) {
            dataAnalystManager = new DataAnalystManager(startActivity);
        }
        // The key "setUserSn" is routed to setUserSn, and every other key is forwarded as a
        // generic event; a null key throws NullPointerException, as any switch on a null String
        // does.
        switch (trackingKey) {
            case "setUserSn":
                dataAnalystManager.setUserSn(trackingValue);
                break;
            default:
                dataAnalystManager.gameTracking(trackingKey, trackingValue);
                break;
        }
    }
}
