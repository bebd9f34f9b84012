package games.h365.sdk.activity;

import android.app.Activity;
import android.net.Uri;

import games.h365.sdk.auth.TokenManager;
import games.h365.sdk.environment.EnvironmentManager;

// Shows the payment page; its deep link goes back to the game as the login page's does
public class PaymentActivity extends AuthenticationActivity {

    public static void openPaymentURL(Activity activity, String item, String price, String uniqueID) {
        String url = Uri.parse(new EnvironmentManager().getF2EDomain() + "/payment").buildUpon()
                .appendQueryParameter("item", item)
                .appendQueryParameter("price", price)
                .appendQueryParameter("uniqueID", uniqueID)
                .appendQueryParameter("token", new TokenManager(activity).getToken())
                .build().toString();
        start(activity, PaymentActivity.class, url);
    }
}
