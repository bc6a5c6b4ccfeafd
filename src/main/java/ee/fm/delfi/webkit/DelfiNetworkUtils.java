/*
 * Runs one HTTP request per call on a new background thread, set up from DelfiRequestProperties.
 * It hands the status code and body text to a listener on the main thread. Bodies of status 400
 * and above are read from the error stream. Any I/O failure is reported as status -1, with the
 * exception's text as the response.
 */
package ee.fm.delfi.webkit;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DelfiNetworkUtils {

    public interface DelfiRequestListener {
        /** Called on the main thread; statusCode is -1 when no answer came. */
        void onRequestCompleted(int statusCode, String response);
    }

    /** Makes the request on a background thread and hands the answer's text to the listener. */
    public static void requestStringData(final DelfiRequestProperties properties, final DelfiRequestListener listener) {
        // Each call gets its own unpooled thread, so answers to several calls can arrive in any
        // order.
        new Thread(new Runnable() {
            @Override
            public void run() {
                int statusCode;
                String response;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(properties.url).openConnection();
                    connection.setRequestMethod(properties.method);
                    connection.setDoInput(properties.doInput);
                    connection.setDoOutput(properties.doOutput);
                    connection.setUseCaches(properties.useCaches);
                    // Set only when setBasicAuthentication was called on the properties.
                    if (properties.authorization != null) {
                        connection.setRequestProperty("Authorization", properties.authorization);
                    }
                    statusCode = connection.getResponseCode();
                    // getInputStream throws for error statuses, so 4xx and 5xx bodies are read
                    // with getErrorStream. That can be null when the server sent no body, and the
                    // response is then empty.
                    InputStream in = statusCode < HttpURLConnection.HTTP_BAD_REQUEST ? connection.getInputStream() : connection.getErrorStream();
                    response = in == null ? "" : readText(in);
                    connection.disconnect();
                } catch (IOException e) {
                    statusCode = -1;
                    response = e.toString();
                }
                final int finalStatusCode = statusCode;
                final String finalResponse = response;
                // The listener runs on the main looper, so it may touch views directly.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onRequestCompleted(finalStatusCode, finalResponse);
                    }
                });
            }
        }).start();
    }

    private static String readText(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int read; (read = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, read);
        }
        in.close();
        // The whole body is decoded as UTF-8 only after all bytes are in, so a multi-byte
        // character split across two reads stays intact.
        return out.toString("UTF-8");
    }
}
