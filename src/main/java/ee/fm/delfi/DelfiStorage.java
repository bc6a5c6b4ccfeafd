/*
 * Stores the app's settings in one private SharedPreferences file: an ad-free token with its hash
 * check, the notification sound, vibration and push toggles, and the last page state. A token
 * arrives through setADFToken, which hashes it, checks it, stores it with its hash, adds it to the
 * web view as an X-ADF header and reloads the host URL. isAdFree and getADFreeToken check it again
 * later through isValidADFToken, which shares the static fields ADF_TOKEN_VALUE and
 * ADF_TOKEN_CHECK: it sets them on success and clears them on failure. A token passes when its
 * encryptValue hash matches the stored check and the number in its second dot-separated part, read
 * as seconds, is still in the future.
 */
package ee.fm.delfi;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.onesignal.OneSignal;

import ee.fm.delfi.webkit.DelfiWebView;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

@SuppressLint("CommitPrefEdits")
public class DelfiStorage {

	public final static String NOTIFICATION_PUSH_STATE = "pushEnabled";

	/**
	 * Name of the SharedPreferences file; every read and write in this class opens it through
	 * getExternalStorage in private mode.
	 */
	private final static String EXTERNAL_STORAGE_PATH = "ee.fm.delfi.data";

	/**
	 * Preference key for the raw ad-free token; ADF_CHECK below is the key for its hash.
	 */
	private final static String ADF_TOKEN = "containerPath";
	private final static String ADF_CHECK = "containerName";

    private final static String NOTIFICATION_SOUND = "notificationSound";
    private final static String NOTIFICATION_VIBRO = "notificationVibro";

	/**
	 * The four PAGE_STATE keys are written together by savePageState and read back by
	 * loadPageState.
	 */
	public final static String PAGE_STATE_URL = "delfiPageStateURL";
	public final static String PAGE_STATE_X = "delfiPageStateX";
	public final static String PAGE_STATE_Y = "delfiPageStateY";
	public final static String PAGE_STATE_TTL = "delfiPageStateTTL";

	/**
	 * Salt mixed into encryptValue's input; changing it changes every hash, so stored tokens would
	 * no longer match their stored checks.
	 */
	private final static String ZEST= "my_name_is:Delfi_ver-1.x.y";

	/**
	 * Token cached in memory, set by isValidADFToken when the hash matches and reset to null when
	 * a check fails.
	 */
	public static String ADF_TOKEN_VALUE = null;
	/**
	 * Expected hash that isValidValue compares the token's hash against; it must be set before
	 * isValidADFToken runs.
	 */
	public static String ADF_TOKEN_CHECK = null;

	private static SharedPreferences getExternalStorage(Context context) {
		return context.getSharedPreferences(EXTERNAL_STORAGE_PATH,
				Context.MODE_PRIVATE);
	}

    /**
     * A null token is ignored. The check is computed from this same token, so the validation here
     * comes down to the token being non-empty and unexpired. Only a valid token is stored, added
     * as a header and followed by a reload of the host URL, posted as a Runnable.
     */
    @SuppressLint("CommitPrefEdits")
    public static void setADFToken(final DelfiWebView webView, String token) {
        if (token != null) {
            ADF_TOKEN_CHECK = encryptValue(token);
            if ( isValidADFToken(token) ) {


                final SharedPreferences prefs = getExternalStorage(webView.getContext());
                final SharedPreferences.Editor prefEditor = prefs.edit();

                prefEditor.putString(ADF_TOKEN, token);
                prefEditor.putString(ADF_CHECK, ADF_TOKEN_CHECK);
                // commit writes synchronously, so the token and its check are on disk before the
                // reload is queued.
                prefEditor.commit();

                webView.addExtraHeader("X-ADF", token);

				DelfiLiteUtil.postRunnable(webView.getContext(), new Runnable() {
					public void run() {
						webView.loadUrl(Const.HOST_URL);
					}
				});
            }
        }
    }

	/**
	 * Uses the cached token first; if it fails, falls back to the stored token. No stored token
	 * gives false.
	 */
	public static boolean isAdFree(final Context context) {
		boolean rc;

		if (isValidADFToken(ADF_TOKEN_VALUE)) {
			rc = true;
		} else {
			final SharedPreferences prefs = getExternalStorage(context);
			String containerPath = prefs.getString(ADF_TOKEN, null);
			if (null == containerPath) {
				rc = false;
			} else {
                // The stored check must be loaded into the static field first, because
                // isValidADFToken compares against ADF_TOKEN_CHECK.
                ADF_TOKEN_CHECK = prefs.getString(ADF_CHECK, null);
				rc = isValidADFToken(containerPath);
			}
		}
		return rc;
	}

	/**
	 * False for a null or empty value or a null check; otherwise true only when the value's hash
	 * equals check.
	 */
	private static boolean isValidValue(String value, String check) {
		boolean isValid = null != value && !value.isEmpty() &&
				null != check && encryptValue(value).equals(check);
		return isValid;
	}

	/**
	 * After a hash match, the second dot-separated part is parsed as seconds and multiplied by
	 * 1000 to get milliseconds, e.g. "a.1500.b" gives 1500000 ms, already past. A missing part or
	 * non-numeric text throws, is logged, and both statics are cleared.
	 */
	private static boolean isValidADFToken(String token) {
		boolean isOK = isValidValue(token, ADF_TOKEN_CHECK);
		if (isOK) {
			ADF_TOKEN_VALUE = token;
			try {
				long endTime =
						Long.parseLong(ADF_TOKEN_VALUE.split("[.]")[1].trim())*1000;
				long curTime = System.currentTimeMillis();
				return curTime < endTime;
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
		ADF_TOKEN_VALUE = null;
		ADF_TOKEN_CHECK = null;
		return false;
	}

	/**
	 * Hashes the value with MD5, wraps the hex as md5 + salt + md5, then hashes that again. The
	 * second argument is not "MD5", so strToMD uses SHA-1 and returns 40 hex characters.
	 */
	public static String encryptValue(String value) {
		return strToMD(String.format("%1$s%2$s%1$s",
				strToMD(value, "MD5"), ZEST), "There are some secret!");
	}

	/**
	 * Any format name other than MD5 (ignoring case) becomes SHA-1. BigInteger drops leading
	 * zeros, so the hex is padded on the left to 32 or 40 characters: a digest whose first byte is
	 * 0x0a gives 31 characters and gets one "0". Digest or encoding errors are swallowed and null
	 * is returned.
	 */
	private static String strToMD(String str, String mdFormat) {
		boolean isSHA1;
		String insertString;
		String result = null;
		if (mdFormat.compareToIgnoreCase("MD5") != 0) {
			mdFormat = "SHA-1";
			isSHA1 = true;
			insertString = "0";
		} else {
			isSHA1 = false;
			insertString = "0";
		}
		try {
			final MessageDigest mdStr = MessageDigest.getInstance(mdFormat);
			mdStr.update(str.getBytes("UTF-8"));
			result = new BigInteger(1, mdStr.digest()).toString(16);
			if (isSHA1) {
				while (result.length() < 40)
					result = insertString + result;
			} else {
				while (result.length() < 32)
					result = insertString + result;
			}
		} catch (NoSuchAlgorithmException e) {
		} catch (UnsupportedEncodingException e) {
		}
		return result;
	}

	/**
	 * Runs isValidADFToken on the cached token first, so a hash mismatch or an unparsable expiry
	 * clears it to null before it is returned.
	 */
	public static String getADFreeToken() {
		isValidADFToken(ADF_TOKEN_VALUE);
		return ADF_TOKEN_VALUE;
	}

    /**
     * Defaults to true when never set; the vibration and push getters below do the same.
     */
    public static boolean isNotificationSoundEnabled(final Context context) {
        return getExternalStorage(context).getBoolean(NOTIFICATION_SOUND, true);
    }

    /**
     * The preference is committed first, then OneSignal is told, so the SDK follows the stored
     * value.
     */
    public static void setNotificationSoundEnabled(final Context context, boolean enabled) {
        final SharedPreferences prefs = getExternalStorage(context);
        prefs.edit().putBoolean(NOTIFICATION_SOUND, enabled).commit();
        OneSignal.enableSound(enabled);
    }

    public static boolean isNotificationVibroEnabled(final Context context) {
        return getExternalStorage(context).getBoolean(NOTIFICATION_VIBRO, true);
    }

    public static void setNotificationVibroEnabled(final Context context, boolean enabled) {
        final SharedPreferences prefs = getExternalStorage(context);
        prefs.edit().putBoolean(NOTIFICATION_VIBRO, enabled).commit();
        OneSignal.enableVibrate(enabled);
    }

	public static boolean isPushEnabled(final Context context) {
		return getExternalStorage(context).getBoolean(NOTIFICATION_PUSH_STATE, true);
	}

	public static void setPushEnabled(final Context context, boolean enabled) {
		final SharedPreferences prefs = getExternalStorage(context);
		prefs.edit().putBoolean(NOTIFICATION_PUSH_STATE, enabled).commit();
	}
	
	/**
	 * A null state is ignored; all four fields go out in a single commit.
	 */
	public static void savePageState(final Context context, final DelfiWebView.PageState pageState) {
		if (pageState != null) {
			final SharedPreferences prefs = getExternalStorage(context);
			final SharedPreferences.Editor prefsEditor = prefs.edit();
			prefsEditor.putString(PAGE_STATE_URL, pageState.pageURL());
			prefsEditor.putInt(PAGE_STATE_X, pageState.xOffset());
			prefsEditor.putInt(PAGE_STATE_Y, pageState.yOffset());
			prefsEditor.putLong(PAGE_STATE_TTL, pageState.validUntil());
			prefsEditor.commit();
		}
    }
	
	/**
	 * Never returns null: with nothing saved the URL is null and the offsets and TTL are 0.
	 */
	public static DelfiWebView.PageState loadPageState(final Context context) {
		final SharedPreferences prefs = getExternalStorage(context);
		return new DelfiWebView.PageState(prefs.getString(PAGE_STATE_URL, null),
				prefs.getInt(PAGE_STATE_X, 0), prefs.getInt(PAGE_STATE_Y, 0),
				prefs.getLong(PAGE_STATE_TTL, 0));
	}
}
