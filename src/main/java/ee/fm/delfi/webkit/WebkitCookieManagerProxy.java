/*
 * An okhttp CookieJar backed by the WebView's CookieManager. Cookies that okhttp receives are
 * written into the manager in Set-Cookie form. Requests get the cookies the manager holds for the
 * URL, parsed back into okhttp cookies.
 */
package ee.fm.delfi.webkit;

import android.webkit.CookieManager;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

/**
 * Cookie jar of the app's own okhttp requests over the web view's CookieManager, so both share
 * the site's cookies.
 */
public class WebkitCookieManagerProxy implements CookieJar {
    private final CookieManager mCookieManager = CookieManager.getInstance();

    public String getCookie(URI uri) {
        return mCookieManager.getCookie(uri.toString());
    }

    public void setCookie(String url, String cookie) {
        mCookieManager.setCookie(url, cookie);
    }

    @Override
    public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
        for (Cookie cookie : cookies) {
            // Cookie.toString gives the Set-Cookie form, including domain, path and expiry
            // attributes.
            setCookie(url.toString(), cookie.toString());
        }
    }

    @Override
    public List<Cookie> loadForRequest(HttpUrl url) {
        List<Cookie> cookies = new ArrayList<>();
        String header = mCookieManager.getCookie(url.toString());
        if (header != null) {
            // getCookie gives "name=value" pairs joined by semicolons, without attributes. Each
            // pair is parsed against the request URL, which supplies its domain and path, and
            // pairs that fail to parse are dropped.
            for (String pair : header.split(";")) {
                Cookie cookie = Cookie.parse(url, pair.trim());
                if (cookie != null) {
                    cookies.add(cookie);
                }
            }
        }
        return cookies;
    }
}
