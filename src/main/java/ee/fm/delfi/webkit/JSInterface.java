/*
 * Connects pages shown in web views to native app features through methods marked
 * @JavascriptInterface. These methods are called from page script and hand UI work to the main
 * thread by posting runnables. It opens a single layer web page in a popup, stored in a static
 * field so that any instance can close it. It also covers sharing, offline issue downloads and
 * their status, pull-to-refresh, progress dialogs, external links and cookie copying. Most methods
 * call the app's helper and storage classes directly with the arguments from the page.
 */
package ee.fm.delfi.webkit;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import ee.fm.delfi.Const;
import ee.fm.delfi.DelfiLiteMain;
import ee.fm.delfi.DelfiLiteUtil;
import ee.fm.delfi.DelfiStorage;
import ee.fm.delfi.socialkit.DelfiSocialHelper;

import eu.ixmevik.offline.IssueFileMapper;
import eu.ixmevik.offline.OfflineModule;
import eu.ixmevik.offline.SettingsActivity;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

public class JSInterface {
	private static final String TAG = "JSInterface";
	/** Instance of the current WebView. */
	private WebView mWebView;
	
	/**
	 * Taken from the web view, and cast to Activity in several methods, so it must be an Activity
	 * context.
	 */
	Context mContext;

	/**
	 * Null for the bridge attached inside a layer, so enablePullToRefresh does nothing for layer
	 * pages.
	 */
	PullToRefreshWebView mPullRefreshWebView;

	/** Instance of the PopupWindow that displays the layer. */
	private static PopupWindow mPopupLayer;

	/** This object represents the progress dialog shown by showProgressDialog method. */
	private ProgressDialog progress;

	/** Json formatter instance */
	public static final Gson gson;

	static {
		// Its date format only affects Date values; open() reads a map of plain strings.
		GsonBuilder builder = new GsonBuilder();
		builder.setDateFormat("yyyy-MM-dd HH:mm:ss");
		gson = builder.create();
	}

	public JSInterface(WebView wv, PullToRefreshWebView pullRefreshWebView) {
		this.mWebView = wv;
		this.mContext = wv.getContext();
		this.mPullRefreshWebView = pullRefreshWebView;

		// Created once per bridge and reused by showProgressDialog and hideProgressDialog. Being
		// cancelable lets the user dismiss it even if the page never calls hideProgressDialog.
		progress = new ProgressDialog(this.mContext);
		progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progress.setIndeterminate(true);
		progress.setCancelable(true);
	}
	
	@JavascriptInterface
	public String getIMEI() {
		return DelfiLiteUtil.getRandomUUID(mContext);
	}
	
	@JavascriptInterface
	public void sharePayload(String sharetarget, String payload) {
		// The target is also rejected when it equals the text "undefined" in any letter case. In
		// that case, or when either argument is null, the error branch logs the arguments with
		// NULL shown in place of null values.
		if (sharetarget != null && payload != null && !sharetarget.equalsIgnoreCase("undefined")) {
			// The sharing helper gets this web view before sharing, but only when the view has a
			// context.
			if (this.mWebView != null && this.mWebView.getContext() != null) {
				DelfiSocialHelper.setWebView(this.mWebView);
			}
			
			Log.d("JavaScriptInterface", String.format("sharePayload(): target=%s, payload=%s", sharetarget, payload));
			DelfiSocialHelper.sharePayload(this.mContext, sharetarget, payload);
		} else {
			Log.e("JavaScriptInterface", String.format("sharePayload( '%s' , '%s' ): Argument is NULL!", sharetarget == null ? "NULL" : sharetarget, payload == null ? "NULL" : payload));
		}
	}

	/**
	 * Method to display layer that has webview with provided URL.
	 *
	 * @param url URL that is loaded to webview in layer window.
	 */
	@JavascriptInterface
	public void openLayer(final String url) {
		// Only the site's own web pages open here, as the layer's view has file access and the bridge.
		if (url == null || !url.startsWith("http") || !Const.URL_PARTS_TO_PASS.containsPartOf(Uri.parse(url).getHost())) {
			return;
		}
		// The dismissal of any earlier layer is queued before the new layer's runnable, so only
		// one layer is meant to be shown through the shared static field.
		closeLayer();
		// setup html element for layer
		final FrameLayout popupHolder = new FrameLayout(mContext);

		// The full-screen video container's id is looked up by its resource name at runtime and
		// handed to the chrome client.
		int videoViewId = DelfiLiteUtil.getResId(mContext,"videoFullScreen", "id");

		// run the rendering of the layer in UI Thread
		DelfiLiteUtil.postRunnable(this.mContext, new Runnable() {
			@SuppressLint("RtlHardcoded")
			@SuppressWarnings("deprecation")
			@Override
			public void run() {
				// create layer html element
				DelfiLiteUtil.setBackgroundForView("background_light_black_strocked", popupHolder);
				popupHolder.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

				final DelfiWebView webView = new DelfiWebView(JSInterface.this.mContext);

				WebSettings ws = webView.getSettings();
				ws.setJavaScriptEnabled(true);
				ws.setJavaScriptCanOpenWindowsAutomatically(true);
				ws.setAllowFileAccess(true);
				ws.setDomStorageEnabled(true); // local storage
				// The layer page gets its own bridge under the same script name, with no
				// pull-to-refresh view. Because mPopupLayer is static, that page can still close
				// its own layer with closeLayer.
				webView.addJavascriptInterface(new JSInterface(webView, null), "AndroidWebAppMobileAPI");

				// In the main activity, the layer uses the app's own clients. Otherwise it falls
				// back to a plain client with a video-capable chrome client. Both chrome clients
				// get the outer web view, not the layer's.
				if (JSInterface.this.mContext instanceof DelfiLiteMain) {
					DelfiWebViewClient delfiClient = new DelfiWebViewClient((DelfiLiteMain) (JSInterface.this.mContext));
					webView.setWebViewClient(delfiClient);
					webView.setWebChromeClient(new DelfiWebChromeClient((DelfiLiteMain) JSInterface.this.mContext, JSInterface.this.mWebView, (RelativeLayout) ((Activity) JSInterface.this.mContext).findViewById(videoViewId)));
				} else {
					webView.setWebViewClient(new WebViewClient());
					webView.setWebChromeClient(new VideoEnabledWebChromeClient(JSInterface.this.mWebView, (RelativeLayout) ((Activity) JSInterface.this.mContext).findViewById(videoViewId)));
				}

				// load URL to layer
				webView.loadUrl(url);

				// set properties for layer
				popupHolder.addView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				popupHolder.setVisibility(View.VISIBLE);

				// custom button to close layer
				Button closeButton = new Button(JSInterface.this.mContext);
				closeButton.setText("X");
				closeButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
				closeButton.setTypeface(null, Typeface.BOLD);

				final DisplayMetrics dispMetr =JSInterface.this. mContext.getResources().getDisplayMetrics();
				// set close button size to 40dp
				final int closeButtonSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, dispMetr);
				closeButton.setLayoutParams(new FrameLayout.LayoutParams(closeButtonSize, closeButtonSize));
				((FrameLayout.LayoutParams) closeButton.getLayoutParams()).gravity = Gravity.RIGHT | Gravity.TOP;
				closeButton.setGravity(Gravity.CENTER);
				closeButton.setVisibility(View.VISIBLE);

				// add close button for layer
				popupHolder.addView(closeButton);

				// create layer as popup window
				mPopupLayer = new PopupWindow(popupHolder, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				mPopupLayer.setFocusable(true);
				mPopupLayer.setOutsideTouchable(true);

				// add onClick() functionality to the close button
				closeButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						JSInterface.this.closeLayer();
					}
				});

				// position and show the popup window
				mPopupLayer.showAtLocation((View) ((Activity) (mContext)).findViewById(android.R.id.content), Gravity.CENTER, 0, 0);
				mPopupLayer.update();
			}
		});
	}

	/**
	 * Method to close layer.
	 */
	@JavascriptInterface
	public void closeLayer() {
		// run on UI Thread
		DelfiLiteUtil.postRunnable(mContext, new Runnable() {
			@Override
			public void run() {
				// dismiss the popup window
				if (mPopupLayer != null) {
					mPopupLayer.dismiss();
				}
			}
		});
	}

	@JavascriptInterface
	public void activateAdFree(String token) {
		// The instanceof test also excludes null. The token is only stored for the app's own web
		// view type.
		if (this.mWebView != null && this.mWebView instanceof DelfiWebView) {
			DelfiStorage.setADFToken((DelfiWebView)this.mWebView, token);
		}
	}
	// CUSTOM YOFFSET FUNCTION
	@JavascriptInterface
    public void changedURL(String newURL, float pageYOffset) {
        // The page offset is in CSS pixels and is converted to device pixels. For example, an
        // offset of 100.4 at density 2.0 gives 200.8, which rounds to 201.
        if (mWebView instanceof DelfiWebView) {
            ((DelfiWebView) mWebView).setAdditionalYOffset(newURL, Math.round(pageYOffset * mContext.getResources().getDisplayMetrics().density));
        }
    }

	@JavascriptInterface
	public void downloadIssue(final String issueId,String url) {
		Log.d("JSInterface","downloadIssue(" + issueId + ", " + url + ")");

		OfflineModule offlineModule = new OfflineModule(mContext);
		// When downloading is allowed, the page is told the issue is at status -1 and the download
		// then starts. Otherwise a dialog is shown whose positive button opens the system Wi-Fi
		// settings.
		if(offlineModule.canDownload()) {

			mWebView.post(new Runnable() {
				@Override
				public void run() {
					// Report status -1 for the issue to the page
					mWebView.loadUrl("javascript:window.Digi&&Digi.Archive&&Digi.Archive.receiveIssueDownloadStatus&&Digi.Archive.receiveIssueDownloadStatus(" + issueId + ", -1)");
				}
			});
			offlineModule.downloadIssue(issueId,url);
		}else{
			Log.d("JSInterface","herea1");
			mWebView.post(new Runnable() {
				@Override
				public void run() {

					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
							mWebView.getContext());

					alertDialogBuilder
							.setMessage("Lülita sisse wifi, et alustada laadimist")
							.setCancelable(true)
							.setPositiveButton("Jah",new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int id) {
									mContext.startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
								}
							})
							.setNegativeButton("Ei",new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int id) {
									dialog.cancel();
								}
							});

					AlertDialog alertDialog = alertDialogBuilder.create();

					alertDialog.show();
				}
			});

		}

	}


	@JavascriptInterface
	public void removeIssue(String issueId){
			IssueFileMapper issueFileMapper = IssueFileMapper.getInstance(mContext);
			// Remove the files and the mapped issue
			issueFileMapper.removeIssue(Long.parseLong(issueId));
	}
	@JavascriptInterface
	public String getDownloadedIssues(){
		if (OfflineModule.DEBUG) Log.d("JSInterface","getDownloadedIssues()");
		OfflineModule offlineModule = new OfflineModule(mContext);
		HashMap<String,Long> downloadedIssues = offlineModule.getIssueDownloadStatuses();
		// Both branches return a JSON object mapping issue ids to status numbers. A null or empty
		// map gives "{}".
		if(downloadedIssues != null && downloadedIssues.size() > 0){
			return new Gson().toJson(downloadedIssues);
		}else {
			// Return a json, if no issues have been downloaded
			return new Gson().toJson(new HashMap<String, Long>());
		}

	}
	@JavascriptInterface
	public boolean isOffline(){
		OfflineModule offlineModule = new OfflineModule(mContext);
		// Reports true whenever the offline module finds no network.
		return !offlineModule.isNetworkAvailable();
	}

	@JavascriptInterface
	public void cancelDownload(String issueId){
		Log.d("JSInterface","cancelDownload(" + issueId + ")");
		OfflineModule offlineModule = new OfflineModule(mContext);
		offlineModule.cancelDownload(issueId);
	}

	@JavascriptInterface
	public void enablePullToRefresh(boolean enable){
		// The mode change runs on the UI thread of the activity that owns the pull-to-refresh
		// view. When disabled, the pull gesture no longer triggers a refresh.
		if(mPullRefreshWebView != null) {

			if(enable) {
				((Activity) mPullRefreshWebView.getContext()).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mPullRefreshWebView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
					}
				});
			}else{
				((Activity) mPullRefreshWebView.getContext()).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mPullRefreshWebView.setMode(PullToRefreshBase.Mode.DISABLED);
					}
				});
			}
		}
	}

	@JavascriptInterface
	public void openOfflineModeSettings(){
		if (OfflineModule.DEBUG) Log.d("JSInterface","openOfflineModeSettings()");
		Intent intent = new Intent(mContext, SettingsActivity.class);
		mContext.startActivity(intent);
	}
	
	@JavascriptInterface
	public void open(String typeSpec) {
		// parse params
		Map<String, String> params = gson.fromJson(typeSpec, new TypeToken<Map<String, String>>(){}.getType());
		
		// get type of the request
		String type = params.get("type");

		if (type != null) {
			switch (type) {
				case "external":
					String url = params.get("url");
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					mContext.startActivity(intent);
				break;
			}
		}
	}

	/**
	 * Shows progressDialog if it is not already showing.
	 * @param message Message to be displayed in progress dialog.
	 */
	@JavascriptInterface
	public void showProgressDialog(final String message) {
		// isShowing is checked on the calling thread before the show is posted. Calling this while
		// the dialog is open does not change the message.
		if (progress != null && !progress.isShowing()) {
			// run on UI thread
			mWebView.post(new Runnable() {
				@Override
				public void run() {
					progress.setMessage(message);
					progress.show();
				}
			});
		}
	}

	/**
	 * Hides progress dialog if it is showing.
	 */
	@JavascriptInterface
	public void hideProgressDialog() {
		if (progress != null && progress.isShowing()) {
			// run on UI thread
			mWebView.post(new Runnable() {
				@Override
				public void run() {
					progress.dismiss();
				}
			});
		}
	}

	@JavascriptInterface
	public void moveCookie(String cName, String fURL,String tURL){

		try {
			WebkitCookieManagerProxy webkitManager = new WebkitCookieManagerProxy();

			// The cookie string for fURL is split on semicolons. The first token whose trimmed
			// text starts with "name=" is written, untrimmed, to tURL. For example, with cookies
			// "a=1; sid=xyz" and cName "sid", the token " sid=xyz" is copied.
			String cookies = webkitManager.getCookie( new URI(fURL));

			if(cookies != null) {
				StringTokenizer st = new StringTokenizer(cookies, ";");
				while (st.hasMoreTokens()) {
					String cookie = st.nextToken();
					if (cookie.trim().startsWith(cName + "=")) {
						webkitManager.setCookie(tURL, cookie);
						break;
					}
				}
			}
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
	}
}
