/*
 * Holds the settings that DelfiNetworkUtils applies to one HttpURLConnection. url and method are
 * fixed at construction. Input is on by default, output and caches are off, and there is no
 * Authorization header until setBasicAuthentication is called.
 */
package ee.fm.delfi.webkit;

import android.util.Base64;

/**
 * Address, method and connection settings of one request made by DelfiNetworkUtils.
 */
public class DelfiRequestProperties {
    final String url;
    final String method;
    boolean doInput = true;
    boolean doOutput;
    boolean useCaches;
    String authorization;

    public DelfiRequestProperties(String url, String method) {
        this.url = url;
        this.method = method;
    }

    public void setDoInput(boolean doInput) {
        this.doInput = doInput;
    }

    public void setDoOutput(boolean doOutput) {
        this.doOutput = doOutput;
    }

    public void setUseCaches(boolean useCaches) {
        this.useCaches = useCaches;
    }

    public void setBasicAuthentication(String username, String password) {
        // Builds "Basic " plus the Base64 of "username:password". NO_WRAP keeps line breaks out of
        // the header value.
        authorization = "Basic " + Base64.encodeToString((username + ":" + password).getBytes(), Base64.NO_WRAP);
    }
}
