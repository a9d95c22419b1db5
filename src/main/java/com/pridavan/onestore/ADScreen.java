package com.pridavan.onestore;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.StrictMode;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;
import java.util.List;

public class ADScreen extends Activity {

	/**
	 * The single WebView of this screen; the bridge methods and the store-missing dialog reach it
	 * through this field.
	 */
	private WebView wv;

	private Utility util;

	/**
	 * Set to this activity in onCreate; used for dialogs, toasts and the package manager.
	 */
	private Context context;

	/**
	 * Comes from the "url" extra that PridaVan.showAd puts on the intent; initLayout appends query
	 * parameters to it in place.
	 */
	private String url;

	private LinearLayout mainLayer;

	/**
	 * Must run after util and url are set, as onCreate does, since it reads both.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void initLayout() {

		mainLayer = new LinearLayout(this);
		mainLayer.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT));

		/*
		 * Webview
		 */
		wv = new WebView(this);
		wv.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT));
		// Keeps the device's default user agent and appends a marker token, so every request from
		// this view carries it.
		wv.getSettings().setUserAgentString(
				wv.getSettings().getUserAgentString() + " CROSS-ADS");

		// Third-party cookies and mixed-content mode only exist from API 21; compatibility mode
		// lets an HTTPS page load some HTTP resources.
		if (Build.VERSION.SDK_INT >= 21) {
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.setAcceptCookie(true);
			cookieManager.setAcceptThirdPartyCookies(wv, true);
			wv.getSettings().setMixedContentMode(
					WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
		}

		if (Build.VERSION.SDK_INT >= 11) {
			wv.getSettings().setDisplayZoomControls(false);
			wv.getSettings().setBuiltInZoomControls(false);
		}

		// Fixing text zoom at 100 keeps page text from scaling with the system font size setting.
		if (Build.VERSION.SDK_INT >= 14) {
			wv.getSettings().setTextZoom(100);
		}

		wv.setWebViewClient(new NTHWebViewClient());
		wv.setWebChromeClient(new NTHWebChromeClient());
		wv.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		wv.getSettings().setJavaScriptEnabled(true);
		wv.getSettings().setAllowFileAccess(false);
		wv.getSettings().setAllowContentAccess(false);
		wv.getSettings().setLoadsImagesAutomatically(true);
		wv.getSettings().setSavePassword(false);
		wv.getSettings().setSaveFormData(false);
		wv.getSettings().setLoadWithOverviewMode(true);
		wv.getSettings().setUseWideViewPort(true);
		wv.getSettings().setPluginState(WebSettings.PluginState.ON);
		wv.getSettings().setDatabaseEnabled(true);
		wv.getSettings().setDomStorageEnabled(true);
		// Together with setJavaScriptCanOpenWindowsAutomatically, this makes window.open and
		// target=_blank links go through NTHWebChromeClient.onCreateWindow.
		wv.getSettings().setSupportMultipleWindows(true);
		wv.getSettings().setAppCacheEnabled(true);

		wv.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

		AndroidBridge androidBridge = new AndroidBridge();
		wv.addJavascriptInterface(androidBridge, "appConnector");

		mainLayer.addView(wv);
		setContentView(mainLayer);

		url += (url.indexOf("?") > -1 ? "&" : "?");
		url += "key=" + util.getConfig("key");
		url += "&uuid=" + util.getConfig("ADID");
		wv.loadUrl(url);
	}

	/**
	 * Functions
	 */
	public class NTHWebChromeClient extends WebChromeClient {

		/**
		 * Answers a script's request for a new window with a fresh WebView; the child shares this
		 * chrome client, so its alerts and popups come here too, but it has no WebViewClient, so
		 * the link routing below does not apply to it.
		 */
		@SuppressLint("SetJavaScriptEnabled")
		@Override
		public boolean onCreateWindow(final WebView view,
				final boolean isDialog, final boolean isUserGesture,
				Message resultMsg) {

			WebView newWebView = new WebView(view.getContext());
			newWebView.getSettings().setJavaScriptEnabled(true);
			newWebView.setWebChromeClient(this);
			newWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(
					true);

			// The message object carries a WebViewTransport; setting the view and sending the
			// message completes window creation, and returning true tells WebView a window was
			// made.
			WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
			transport.setWebView(newWebView);
			resultMsg.sendToTarget();

			return true;
		}

		/**
		 * Returning true replaces the default alert; the page's script stays blocked until OK
		 * calls confirm, and setCancelable(false) keeps back from dismissing without resolving it.
		 */
		@Override
		public boolean onJsAlert(WebView view, String url, String message,
				final JsResult result) {
			new AlertDialog.Builder(context)
					.setTitle("안 내")
					.setMessage(message)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									result.confirm();
								}
							}).setCancelable(false).create().show();
			return true;
		}

		/**
		 * OK resolves the script's confirm() to true and Cancel to false; the dialog cannot be
		 * dismissed any other way.
		 */
		@Override
		public boolean onJsConfirm(WebView view, String url, String message,
				final JsResult result) {
			new AlertDialog.Builder(context)
					.setTitle("확 인")
					.setMessage(message)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									result.confirm();
								}
							})
					.setNegativeButton(android.R.string.cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									result.cancel();
								}
							}).setCancelable(false).create().show();
			return true;
		}

	}

	public class NTHWebViewClient extends WebViewClient {

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			Utility.log("Load Url : " + url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}

		/**
		 * Any error reported through this callback ends the ad screen.
		 */
		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);

			finish();
		}

		/**
		 * Always returns true, so WebView never navigates by itself; ordinary links are loaded
		 * explicitly in the last branch.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A mailto link becomes an ACTION_SEND with type message/rfc822 so mail apps are
			// offered; a failure to start one is only printed.
			if (url.startsWith("mailto:")) {
				// 메일 보내기 기능
				MailTo mt = MailTo.parse(url);
				Intent i = new Intent(Intent.ACTION_SEND);
				i.putExtra(Intent.EXTRA_EMAIL,
						new String[] { mt.getTo() });
				i.putExtra(Intent.EXTRA_TEXT, mt.getBody());
				i.putExtra(Intent.EXTRA_SUBJECT, mt.getSubject());
				i.setType("message/rfc822");
				try {
					startActivity(i);
				} catch (Exception e) {
					util.printStackTrace(e);
				}
			} else if (url.startsWith("onestore://")) {

				/*
				 * Add Install Log
				 */
				try {
					// The click is logged before the store is opened, so it is recorded even when
					// no app handles the link; logging errors never stop navigation.
					util.addCpiLog(Utility.getAdInfoFromUrl(url));
				} catch (Exception e) {
					e.printStackTrace();
				}

				// 원스토어 링크
				Intent i;
				try {
					i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(i);
				} catch (Exception e) {
					// Do not exists OneStore Application

					new AlertDialog.Builder(context)
							.setTitle("안 내")
							.setMessage(
									"[크로스애즈] 원스토어가 설치되지 않아 설치화면으로 이동합니다. 설치 후 다시 이용해 주세요.")
							.setPositiveButton(android.R.string.ok,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// Runs script in the current page that calls back into
											// AndroidBridge.openBrowser with an install page
											// address, then closes the dialog.
											wv.loadUrl("javascript:appConnector.openBrowser('http://ads.example/install');");
											dialog.dismiss();
										}
									}).setCancelable(false).create().show();
				}
			} else if (url.startsWith("market://")) {
				/*
				 * Add Install Log
				 */
				try {
					util.addCpiLog(Utility.getAdInfoFromUrl(url));
				} catch (Exception e) {
					util.printStackTrace(e);
				}

				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				try {
					startActivity(i);
				} catch (Exception e) {
					util.printStackTrace(e);
				}
			} else {
				// Every other scheme, including http and https, stays in this WebView.
				view.loadUrl(url);
			}

			return true;
		}
	}

	private class AndroidBridge {

		@JavascriptInterface
		public void close() {
			finish();
		}

		/**
		 * Finds the installed browsers by resolving a browsable VIEW of a fixed web address, picks
		 * the one whose APK file has the oldest modification time, and opens url in it; nothing
		 * happens when no browser resolves.
		 */
		@JavascriptInterface
		public void openBrowser(String url) {

			PackageManager pm = context.getPackageManager();
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			intent.addCategory(Intent.CATEGORY_BROWSABLE);
			intent.setData(Uri.parse("http://www.google.com"));

			String oldPackageName = "";
			long oldestZipLastModified = 0;

			List<ResolveInfo> infos = pm.queryIntentActivities(intent, 0);
			if (infos.size() < 1)
				return;

			// 설치된 브라우저 중 가장 오래된 패키지를 선택
			for (ResolveInfo info : infos) {
				String packageName = info.activityInfo.applicationInfo.packageName;

				try {
					String sourceDir = pm.getApplicationInfo(packageName, 0).sourceDir;
					long zipLastModified = new File(sourceDir).lastModified();

					// The first package read seeds the minimum; later ones replace it only if
					// strictly older. Example: times 500, 300, 400 leave the second package chosen
					// with 300.
					if (oldestZipLastModified < 1) {
						oldPackageName = packageName;
						oldestZipLastModified = zipLastModified;
					}

					if (oldestZipLastModified > zipLastModified) {
						oldPackageName = packageName;
						oldestZipLastModified = zipLastModified;
					}
				} catch (Exception e) {
					util.printStackTrace(e);
				}
			}

			if (!oldPackageName.equals("")) {
				// Starts from that package's launch intent, or a bare intent bound to the package,
				// and turns it into a VIEW of url so that browser opens it.
				intent = context.getPackageManager()
						.getLaunchIntentForPackage(oldPackageName);
				if (intent == null)
					intent = new Intent().setPackage(oldPackageName);
				intent.setAction(Intent.ACTION_VIEW);
				intent.addCategory(Intent.CATEGORY_BROWSABLE);
				intent.setData(Uri.parse(url));
				context.startActivity(intent);
			}
		}

		@JavascriptInterface
		public void reloadScreen() {

			// Posted to the view's UI thread because bridge calls arrive on another thread.
			wv.post(new Runnable() {

				@Override
				public void run() {
					wv.reload();
				}
			});
		}

		@JavascriptInterface
		public void toast(String message) {

			try {
				// Any exception from making or showing the toast is caught and printed, so the
				// page's call does not fail.
				Toast.makeText(context, message, Toast.LENGTH_LONG).show();
			} catch (Exception e) {
				util.printStackTrace(e);
			}
		}
	}

	/**
	 * Activity
	 */

	@Override
	public void onCreate(Bundle savedInstanceState) {

		if (Build.VERSION.SDK_INT > 9) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}

		// Hardware acceleration is requested on the window before any content view is set.
		getWindow()
				.setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
						WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

		super.onCreate(savedInstanceState);
		context = this;

		util = Utility.getInstance(getBaseContext());

		// When offline, a toast is shown and the return keeps initLayout from running.
		if (!util.isOnline()) {
			Toast.makeText(this,
					"[크로스애즈] 인터넷이 연결되지 않아 크로스애즈를 이용하실 수 없습니다.", Toast.LENGTH_SHORT)
					.show();
			finish();
			return;
		}

		// The URL that showAd passed in; initLayout loads it with the extra parameters.
		url = getIntent().getStringExtra("url");
		initLayout();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

}
