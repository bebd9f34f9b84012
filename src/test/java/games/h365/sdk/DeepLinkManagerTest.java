/*
 * Drives DeepLinkManager through Robolectric as a game would. It checks each answer given to a
 * recording callback and the views, dialogs and started activities the SDK leaves behind. A local
 * HttpServer on a free port answers the API and event requests. Before each test, setUp builds a
 * fresh activity, fills the manifest meta-data and sets the environment and portal URLs. Helpers
 * find the ball, menu items, red dot and last opened page by their place in the content frame. The
 * two await loops run the main looper while background requests finish.
 */
package games.h365.sdk;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import games.h365.sdk.activity.AuthenticationActivity;
import games.h365.sdk.activity.PaymentActivity;
import games.h365.sdk.dataanalyst.DataAnalystManager;
import games.h365.sdk.floatballwidget.FloatBallManager;
import games.h365.sdk.util.SystemInfo;

// Each job of DeepLinkManager as a game calls it
@RunWith(RobolectricTestRunner.class)
public class DeepLinkManagerTest {
    private static final String WEB = "https://h365.test/";
    /**
     * Bodies posted to /event, collected from the server's threads for the tracking test to poll.
     */
    private static final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    /**
     * Holds back the profile response. With a count of 0 it passes at once; a test sets a count of
     * 1 to see the interim text and then releases it. It is volatile so the server thread sees the
     * new latch.
     */
    private static volatile CountDownLatch profileGate = new CountDownLatch(0);
    private static String api;
    /**
     * JUnit makes a new instance for each test, so every test starts with an empty answer list.
     */
    private final Answer answer = new Answer();
    private Activity activity;

    // The H365 API: tok-1 has 150 H coins and 2 unread, other tokens are refused; events are kept
    @BeforeClass
    public static void startServer() throws IOException {
        // Port 0 lets the system pick a free port, which is read back into api after start.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                // Any authorized path, and every event post, gets the unread count 2 unless a
                // branch below changes the body.
                int status = 200;
                String body = "{\"data\":{\"unread\":2}}";
                if (path.equals("/event")) {
                    events.add(new String(exchange.getRequestBody().readAllBytes(), UTF_8));
                } else if (!"Bearer tok-1".equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                    status = 401;
                    body = "{\"message\":\"Unknown token\"}";
                } else if (path.equals("/user/profile")) {
                    try {
                        // Waits at most 5 seconds; on timeout the profile is still answered.
                        profileGate.await(5, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        throw new IOException(e);
                    }
                    // The free 100 plus paid 50 coins make the balance of 150 the tap test
                    // expects.
                    body = "{\"data\":{\"userEmail\":\"\",\"pictureUrl\":\"\",\"userName\":\"id-1\",\"nickName\":\"sn-1\","
                            + "\"freeCoinAmt\":100,\"paidCoinAmt\":50}}";
                }
                // A length of 0 sends a chunked body, so the body size need not be known in
                // advance.
                exchange.sendResponseHeaders(status, 0);
                exchange.getResponseBody().write(body.getBytes(UTF_8));
                exchange.close();
            }
        });
        server.start();
        api = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    // A game's activity with its manifest's meta-data, and the SDK set up as the game does
    @Before
    public void setUp() {
        // setup drives the activity through create, start and resume, so it has a content frame
        // for the ball.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Bundle metaData = new Bundle();
        metaData.putString("H365_CHANNEL", "channel-1");
        metaData.putString("EVENT_RECORD_DOMAIN_URL", api);
        metaData.putString("SDK_CONFIG_URL", WEB + "sdk");
        metaData.putString("DOMAIN_CONFIG_URL", WEB + "domain");
        setMetaData(metaData);
        // The web domain has no trailing slash, so pages built from it come out as WEB + "payment"
        // or WEB + "forgot-password".
        DeepLinkManager.setEnvironment(api, "https://h365.test", WEB + "landing", new Answer());
        DeepLinkManager.setPortalConfig(WEB + "setting", WEB + "record", WEB + "ads", WEB + "notice",
                WEB + "notification", WEB + "top-up", WEB + "faq", WEB + "cs", WEB + "mail", new Answer());
    }

    @Test
    public void firstStartIsTrueOnlyOnce() {
        DeepLinkManager.checkFirstTimeStart(activity, answer);
        DeepLinkManager.checkFirstTimeStart(activity, answer);
        assertEquals(List.of("true", "false"), answer.messages);
    }

    @Test
    public void tokenIsKeptUntilCleanedWithTheRedDot() {
        DeepLinkManager.setToken(activity, "tok-1", answer);
        DeepLinkManager.getToken(activity, answer);
        initFloatBall();
        FloatBallManager.getInstance().setNotificationItemRedDot(3);
        DeepLinkManager.cleanToken(activity, answer);
        DeepLinkManager.getToken(activity, answer);
        assertEquals(List.of("tok-1", "tok-1", "The token is removed", ""), answer.messages);
        // cleanToken also hid the dot that was set to 3 just before it.
        assertEquals(View.GONE, redDot().getVisibility());
    }

    @Test
    public void userProfileIsKeptUntilCleaned() {
        DeepLinkManager.setUserProfile(activity, "id-1", "sn-1", answer);
        DeepLinkManager.getUserId(activity, answer);
        DeepLinkManager.getUserSn(activity, answer);
        DeepLinkManager.cleanUserProfile(activity, answer);
        DeepLinkManager.getUserId(activity, answer);
        DeepLinkManager.getUserSn(activity, answer);
        assertEquals(List.of("User profile is set", "id-1", "sn-1", "The user profile is removed", "", ""),
                answer.messages);
    }

    @Test
    public void deviceIdsAreAnswered() throws InterruptedException {
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "android-1");
        DeepLinkManager.initDeviceInfo(activity, answer);
        // The GAID is filled in later, so the test polls for up to 5 seconds (500 × 10 ms) before
        // asking for it.
        for (int i = 0; i < 500 && SystemInfo.getGAID().isEmpty(); i++) {
            Thread.sleep(10);
        }
        DeepLinkManager.getGAID(answer);
        DeepLinkManager.getAppSetId(answer);
        DeepLinkManager.getSSAID(activity, answer);
        assertEquals("Device info is initialed", answer.messages.get(0));
        // A 36-character string of lowercase hex and dashes, the text form of a UUID.
        assertTrue(answer.messages.get(1).matches("[0-9a-f-]{36}"));
        assertTrue(answer.messages.get(2).matches("[0-9a-f-]{36}"));
        assertEquals("android-1", answer.last());
    }

    @Test
    public void languageAndVersionGoOnPageUrls() {
        DeepLinkManager.setLanguage(activity, "en", answer);
        // A bare language code sets a Locale with no country, while "en-US" below sets both
        // language and country.
        assertEquals(new Locale("en"), Locale.getDefault());
        DeepLinkManager.setLanguage(activity, "en-US", answer);
        DeepLinkManager.setVersion(activity, "1.2.3", answer);
        assertEquals(new Locale("en", "US"), Locale.getDefault());
        initFloatBall();
        // Item 4 opens the FAQ page, which carries only lang and version, so the URL shows the
        // last value of each.
        item(4).performClick();
        assertEquals(WEB + "faq?lang=en-US&version=1.2.3", pageUrl());
    }

    @Test
    public void channelComesFromTheManifest() {
        DeepLinkManager.getChannel(activity, answer);
        assertEquals("channel-1", answer.last());
    }

    @Test
    public void manifestUrlsAreTheMetaDataElseEmpty() {
        // The given meta-data, then none of these keys, then no meta-data at all
        for (int i = 0; i < 3; i++) {
            if (i > 0) {
                // The second pass uses an empty Bundle and the third a null one, which gives three
                // real values followed by six empty answers.
                setMetaData(i == 1 ? new Bundle() : null);
            }
            DeepLinkManager.getSDKConfigURLFromManifest(activity, answer);
            DeepLinkManager.getDomainConfigURLFromManifest(activity, answer);
            DeepLinkManager.getCustomEventRecordDomainURLFromManifest(activity, answer);
        }
        // Building DataAnalystManager with no meta-data must not throw, and it adds no answer.
        new DataAnalystManager(activity);
        assertEquals(List.of(WEB + "sdk", WEB + "domain", api, "", "", "", "", "", ""), answer.messages);
    }

    @Test
    public void loginDeepLinkReachesTheCallback() {
        DeepLinkManager.openURL(activity, WEB + "landing", answer);
        WebView page = startedPage(AuthenticationActivity.class);
        assertEquals(WEB + "landing", shadowOf(page).getLastLoadedUrl());
        WebViewClient client = shadowOf(page).getWebViewClient();
        // A web link stays in the page, while the custom scheme is taken over and reaches the
        // callback openURL was given.
        assertFalse(client.shouldOverrideUrlLoading(page, WEB + "next"));
        assertTrue(client.shouldOverrideUrlLoading(page, "game://login?token=tok-1"));
        assertEquals(List.of("game://login?token=tok-1"), answer.messages);
        // The token inside the deep link must not appear in any log line.
        assertFalse(ShadowLog.getLogs().toString().contains("tok-1"));
    }

    @Test
    public void paymentPageHasItsValuesAndItsDeepLinkReachesTheCallback() {
        DeepLinkManager.setToken(activity, "tok-1", new Answer());
        DeepLinkManager.openPaymentURL(activity, "gems", "30", "order-1", answer);
        WebView page = startedPage(PaymentActivity.class);
        // The parameters appear in the order item, price, uniqueID, token, after the web domain's
        // payment path.
        assertEquals(WEB + "payment?item=gems&price=30&uniqueID=order-1&token=tok-1", shadowOf(page).getLastLoadedUrl());
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "game://payment?status=ok");
        assertEquals(List.of("game://payment?status=ok"), answer.messages);
    }

    @Test
    public void floatBallIsShownAtTheBottomLeftWithEightItemsAndHidden() throws InterruptedException {
        // Set up from the game's thread, shown from the UI thread before the ball is built
        Thread game = new Thread(new Runnable() {
            @Override
            public void run() {
                DeepLinkManager.initFloatBall(activity, true, answer);
            }
        });
        game.start();
        // Joining makes sure init has queued its build before show queues its post, so idle below
        // runs them in that order.
        game.join();
        DeepLinkManager.showFloatingBall(activity, answer);
        shadowOf(Looper.getMainLooper()).idle();
        View ball = content().getChildAt(0);
        assertEquals(View.VISIBLE, ball.getVisibility());
        // LEFT | BOTTOM comes from the config's only gravity.
        assertEquals(Gravity.LEFT | Gravity.BOTTOM, ((FrameLayout.LayoutParams) ball.getLayoutParams()).gravity);
        ball.performClick();
        ViewGroup menu = (ViewGroup) content().getChildAt(1);
        assertEquals(View.VISIBLE, menu.getVisibility());
        // The notification row counts as one child, so eight labels make eight children.
        assertEquals(8, menu.getChildCount());
        DeepLinkManager.hideFloatingBall(answer);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, ball.getVisibility());
        assertEquals(List.of("Floating ball is initialed", "Floating ball is shown", "Floating ball is hidden"),
                answer.messages);
    }

    @Test
    public void dragMovesADraggableBallWithoutATapElseItIsATap() {
        for (boolean draggable : new boolean[]{true, false}) {
            DeepLinkManager.initFloatBall(activity, draggable, answer);
            View ball = content().getChildAt(0);
            // The move is dx 100, dy 50 from the down point, well past the touch slop.
            ball.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
            ball.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 110, 60, 0));
            ball.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 110, 60, 0));
            // A draggable ball has moved and its menu is closed by the drag, while a fixed ball
            // turns the same touch into a click that opens the menu.
            assertEquals(draggable ? 100f : 0f, ball.getTranslationX(), 0f);
            assertEquals(draggable ? View.GONE : View.VISIBLE, content().getChildAt(1).getVisibility());
        }
    }

    @Test
    public void tapOnTheBallShowsUpdatingThenTheHCoinsBalance() throws InterruptedException {
        DeepLinkManager.setToken(activity, "tok-1", answer);
        initFloatBall();
        // The gate is armed after init, so the profile request started by the tap waits and the
        // "updating" text can be seen first.
        profileGate = new CountDownLatch(1);
        content().getChildAt(0).performClick();
        await(item(0), activity.getString(R.string.updating));
        profileGate.countDown();
        await(item(0), "150");
        assertTrue(item(0).getText().toString().endsWith(" 150"));
    }

    @Test
    public void portalItemsAskForLoginWithoutTokenElseOpenTheirPages() {
        initFloatBall();
        // Items 0, 1, 2 and 7 need a login, so without a token each shows the tips dialog instead
        // of a page.
        for (int position : new int[]{0, 1, 2, 7}) {
            item(position).performClick();
            AlertDialog tips = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(tips.isShowing());
            assertEquals(activity.getString(R.string.need_login_tips_title), shadowOf(tips).getTitle());
            tips.dismiss();
        }
        DeepLinkManager.setToken(activity, "tok-1", answer);
        // Entry position - 1 is the expected prefix for items 1 to 7; only prefixes are compared,
        // since later parameters vary.
        String[] pages = {"top-up?token=tok-1", "record?token=tok-1", "forgot-password?channel=channel-1", "faq?",
                "cs?userName=&userEmail=&userSn=", "notice?", "notification?token=tok-1"};
        for (int position = 1; position <= 7; position++) {
            item(position).performClick();
            assertTrue(pageUrl().startsWith(WEB + pages[position - 1]));
        }
        // With the token set, opening every page must still keep it out of the logs.
        assertFalse(ShadowLog.getLogs().toString().contains("tok-1"));
    }

    @Test
    public void unreadCountGoesOnTheRedDotAndOpensTheNotificationPageOnce() throws InterruptedException {
        DeepLinkManager.setToken(activity, "tok-1", new Answer());
        initFloatBall();
        // Passing true also opens the notification page, besides putting the count on the dot.
        DeepLinkManager.updateUserNotification(activity, "tok-1", true, answer);
        await(redDot(), "2");
        assertEquals(View.VISIBLE, redDot().getVisibility());
        assertTrue(pageUrl().startsWith(WEB + "notification?token=tok-1"));
        ShadowDialog.getLatestDialog().dismiss();
        DeepLinkManager.updateUserNotification(activity, "tok-1", true, answer);
        await(answer, 2);
        assertEquals(List.of("The notification overlay is opened", "2"), answer.messages);
        // The second call opened no new page, because the latest dialog is still the one dismissed
        // above.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void unreadCountFailsWithoutTokenOrWithARefusedOne() throws InterruptedException {
        DeepLinkManager.updateUserNotification(activity, "", false, answer);
        // An empty token is refused at once without a request, so the failure is already the last
        // answer.
        assertEquals("failure: Invalid Token", answer.last());
        DeepLinkManager.updateUserNotification(activity, "tok-2", false, answer);
        await(answer, 3);
        assertTrue(answer.messages.contains("failure: 401 Unknown token"));
    }

    @Test
    public void closingTheNotificationPageRefreshesTheUnreadCount() throws InterruptedException {
        DeepLinkManager.setToken(activity, "tok-1", new Answer());
        initFloatBall();
        DeepLinkManager.showNotificationOverlay(activity, answer);
        // The notification page carries the token and then the channel.
        assertTrue(pageUrl().startsWith(WEB + "notification?token=tok-1&channel=channel-1"));
        ShadowDialog.getLatestDialog().dismiss();
        // Dismissing the page runs its CloseCallback, which fetches the unread count again for the
        // dot without sending the game another answer.
        await(redDot(), "2");
        assertEquals(List.of("The notification overlay is opened"), answer.messages);
    }

    @Test
    public void adsPageOpensForThePlacement() {
        DeepLinkManager.showAdsOverlay(activity, "banner-1", answer);
        assertTrue(pageUrl().startsWith(WEB + "ads?placement=banner-1&channel=channel-1"));
        assertEquals(List.of("The Ads overlay is opened"), answer.messages);
    }

    @Test
    public void gameEventReachesTheEventRecordDomainWithTheUserSn() throws Exception {
        events.clear();
        // The key "setUserSn" sets the serial number instead of posting, so only the level_up
        // event reaches the server.
        DeepLinkManager.gameTracking(activity, "setUserSn", "sn-1");
        DeepLinkManager.gameTracking(activity, "level_up", "3");
        JSONObject event = new JSONObject(events.poll(5, TimeUnit.SECONDS));
        assertEquals("{\"userSn\":\"sn-1\",\"key\":\"level_up\",\"value\":\"3\"}", event.toString());
        assertTrue(events.isEmpty());
    }

    private void setMetaData(Bundle metaData) {
        // Writes straight into the package info that the package manager returns, so null removes
        // the meta-data entirely.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .applicationInfo.metaData = metaData;
    }

    private void initFloatBall() {
        // Uses throwaway Answers so a test's own answer list holds only the calls the test makes.
        DeepLinkManager.initFloatBall(activity, true, new Answer());
        DeepLinkManager.showFloatingBall(activity, new Answer());
    }

    private ViewGroup content() {
        return activity.findViewById(android.R.id.content);
    }

    private TextView item(int position) {
        View item = ((ViewGroup) content().getChildAt(1)).getChildAt(position);
        // The notification item sits inside a row, so the label is that row's first child.
        return (TextView) (item instanceof TextView ? item : ((ViewGroup) item).getChildAt(0));
    }

    private TextView redDot() {
        // The dot is the second child of the notification item's row.
        return (TextView) ((ViewGroup) item(7).getParent()).getChildAt(1);
    }

    // The activity that the SDK asked for, started as Android would, and its page
    private WebView startedPage(Class<? extends Activity> page) {
        // The intent the SDK sent is turned into a real activity, and its WebView is read from
        // that activity's content frame.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(page.getName(), intent.getComponent().getClassName());
        return webView(Robolectric.buildActivity(page, intent).setup().get().getWindow().getDecorView());
    }

    private static WebView webView(View root) {
        // setContentView places the WebView as the first child of the content frame.
        return (WebView) ((ViewGroup) root.findViewById(android.R.id.content)).getChildAt(0);
    }

    // The URL of the page last opened over the game
    private static String pageUrl() {
        return shadowOf(webView(ShadowDialog.getLatestDialog().getWindow().getDecorView())).getLastLoadedUrl();
    }

    // Runs the main looper, as the SDK's threads hand back to it, until the view shows the text
    private static void await(TextView view, String text) throws InterruptedException {
        // Stops as soon as the text appears or after 500 rounds of 10 ms; it never fails itself,
        // so the assertion that follows decides.
        for (int i = 0; i < 500 && !view.getText().toString().contains(text); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    // The same, until the game has had this many answers
    private static void await(Answer answer, int count) throws InterruptedException {
        for (int i = 0; i < 500 && answer.messages.size() < count; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    // Keeps each answer the game gets, failures marked
    private static class Answer implements DeepLinkCallback {
        /**
         * Copy-on-write, since answers can arrive from background threads while the test thread
         * reads the list.
         */
        final List<String> messages = new CopyOnWriteArrayList<>();

        @Override
        public void onSuccess(String message) {
            messages.add(message);
        }

        @Override
        public void onFailure(String message) {
            messages.add("failure: " + message);
        }

        String last() {
            // Throws IndexOutOfBoundsException when no answer has arrived yet.
            return messages.get(messages.size() - 1);
        }
    }
}
