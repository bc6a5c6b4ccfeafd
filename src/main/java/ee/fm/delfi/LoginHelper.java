/*
 * Sends SSO login and logout between an in-app WebView and a Custom Tab browser. shouldHandleUrl
 * checks URLs the WebView is about to load. Login URLs (path containing /idp.php) are opened in
 * the browser with a redirect back to a package-scheme URI, and logout URLs are rebuilt for
 * index.php with a=logout. When the browser comes back, handleCallbackIntent acts on path /login
 * or /logout. A login exchanges sso_nonce through an OkHttp call to an m2m URL built from the
 * saved login host, sets the returned cookie and reloads the WebView; a logout clears all cookies
 * and reloads.
 */
package ee.fm.delfi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.customtabs.CustomTabsIntent;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.IOException;
import java.net.URLEncoder;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class LoginHelper {
    private static final String TAG = LoginHelper.class.getSimpleName();
    /**
     * Full login URL from the last handleLoginUri. It is static and also saved under login_host so
     * handleLoginResult can rebuild the m2m URL and the cookie domain.
     */
    private static String sLoginHost;
    private WebView mWebView;
    private Activity mContext;

    /**
     * An Activity is needed because onM2MResult switches threads with runOnUiThread.
     */
    public LoginHelper(Activity context, WebView webView) {
        mContext = context;
        mWebView = webView;
    }

    /**
     * True only when the intent's data has path exactly /login or /logout. Empty data or a parse
     * failure gives false. Example: the redirect "<package>://dcdb-sso-app/login?sso_nonce=x" has
     * host dcdb-sso-app and path /login.
     */
    public boolean handleCallbackIntent(Intent intent) {
        boolean handled = false;
        String url = intent.getDataString();
        if (!TextUtils.isEmpty(url)) {
            String path;
            Uri uri = null;
            try {
                uri = Uri.parse(intent.getDataString());
                path = uri.getPath();
            } catch (Exception e) {
                return handled;
            }
            if (TextUtils.equals(path, "/login")) {
                handleLoginResult(uri);
            } else if (TextUtils.equals(path, "/logout")) {
                handleLogoutResult();
            } else {
                return handled;
            }
            handled = true;
        }
        return handled;
    }

    /**
     * Login is tested first, so a URL matching both tests counts as login. Login URLs return true.
     * Logout URLs return false even though the browser has been opened, and all other URLs return
     * false.
     */
    public boolean shouldHandleUrl(String url) {
        Uri uri = Uri.parse(url);
        if (isLoginUri(uri)) {
            return handleLoginUri(uri);
        } else if (isLogoutUri(uri)) {
            return handleLogoutUri(uri);
        } else {
            return false;
        }
    }

    private boolean handleLogoutUri(Uri uri) {
        String path = uri.getPath();
        if (path.contains("json.php")) {
            path = path.replace("json.php", "index.php");
        }
        launchUriInBrowser(new Uri.Builder()
                .scheme(uri.getScheme())
                .encodedAuthority(uri.getEncodedAuthority())
                .path(path)
                .appendQueryParameter("a", "logout")
                .appendQueryParameter("r", buildRedirectUri("logout"))
                .build()
        );
        return false;
    }

    private boolean handleLoginUri(Uri uri) {
        sLoginHost = uri.toString();
        // Stored too, as the process may be killed while the browser tab is open.
        mContext.getSharedPreferences("ee.fm.delfi", Context.MODE_PRIVATE).edit().putString("login_host", sLoginHost).apply();
        // Unlike logout, the original query is kept and r is added after it.
        launchUriInBrowser(uri.buildUpon()
                .appendQueryParameter("r", buildRedirectUri("login"))
                .build()
        );
        return true;
    }

    /**
     * Does nothing without a nonce. The m2m path replaces every "idp" in the login path with "m2m"
     * (e.g. /idp.php becomes /m2m.php) and carries only nonce and a=nonce. The response is read on
     * OkHttp's background thread, and a failure is passed on as null.
     */
    private void handleLoginResult(Uri uri) {
        String nonce = uri.getQueryParameter("sso_nonce");
        if (TextUtils.isEmpty(nonce)) return;
        if (sLoginHost == null) sLoginHost = mContext.getSharedPreferences("ee.fm.delfi", Context.MODE_PRIVATE).getString("login_host", null);

        Uri loginUri = Uri.parse(sLoginHost);

        Uri m2mUri = new Uri.Builder()
                .scheme(loginUri.getScheme())
                .encodedAuthority(loginUri.getEncodedAuthority())
                .path(loginUri.getPath().replace("idp", "m2m"))
                .appendQueryParameter("nonce", nonce)
                .appendQueryParameter("a", "nonce")
                .build();

        final OkHttpClient client = new OkHttpClient.Builder().build();
        final Request request = new Request.Builder()
                .url(m2mUri.toString())
                .build();
        Log.d(LoginHelper.TAG, "call:  " + m2mUri.toString());

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The raw body is expected to be the JSON cookie description that setCookies
                // parses.
                String cookies = response.body().string();
                onM2MResult(cookies);
            }

            @Override
            public void onFailure(Call call, IOException e) {
                onM2MResult(null);
            }
        });
    }

    /**
     * Moves to the UI thread for the Toast and the WebView. A null or empty result only shows the
     * error toast; otherwise the cookie is set and the page reloads.
     */
    private void onM2MResult(final String cookies) {
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(cookies)) {
                    Toast.makeText(mContext, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
                } else {
                    setCookies(cookies);
                    reloadChannel();
                }
            }
        });
    }

    private void handleLogoutResult() {
        // removeAllCookie clears every cookie in the WebView store, not only the login cookie.
        CookieManager.getInstance().removeAllCookie();
        reloadChannel();
    }

    /**
     * Needs a URL containing one of Const.URL_PARTS_TO_PASS, a path with /index.php or /json.php,
     * and a=logout.
     */
    private boolean isLogoutUri(Uri uri) {
        return Const.URL_PARTS_TO_PASS.containsPartOf(uri.toString())
                && uri.getPath() != null
                && (uri.getPath().contains("/index.php") || uri.getPath().contains("/json.php"))
                && TextUtils.equals(uri.getQueryParameter("a"), "logout");
    }

    private boolean isLoginUri(Uri uri) {
        return Const.URL_PARTS_TO_PASS.containsPartOf(uri.toString())
                && uri.getPath() != null
                && uri.getPath().contains("/idp.php");
    }

    /**
     * For the action "login" this gives "<package>://dcdb-sso-app/login", which
     * handleCallbackIntent later reads as path /login.
     */
    private String buildRedirectUri(String action) {
        return mContext.getPackageName() + "://dcdb-sso-app/" + action;
    }

    private void launchUriInBrowser(Uri uri){
        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
        CustomTabsIntent customTabsIntent = builder.build();
        // NO_HISTORY keeps the browser tab out of the back stack once the user leaves it.
        customTabsIntent.intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        customTabsIntent.launchUrl(mContext, uri);
    }

    private void reloadChannel() {
        mWebView.reload();
    }

    /**
     * Expects JSON with name and value and URL-encodes the value, so {"name":"s","value":"a b"}
     * becomes "s=a+b". The domain is the saved login host's authority. Any parse or encoding error
     * is logged and no cookie is set, but onM2MResult still reloads.
     */
    private void setCookies(String cookies) {
        try {
            JSONObject jo = new JSONObject(cookies);
            String cookie = jo.getString("name") + "=" + URLEncoder.encode(jo.getString("value"), "utf-8");
            String domain = Uri.parse(sLoginHost).getAuthority();
            CookieManager.getInstance().setCookie(domain, cookie);
            persistCookies();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves cookies to storage: flush on API 21 and up, CookieSyncManager below that.
     */
    private void persistCookies() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().flush();
        } else {
            CookieSyncManager.getInstance().sync();
        }
    }
}
