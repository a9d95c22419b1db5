/*
 * Entry point of the ad SDK inside the host app. The constructor clears the stored ADID, stores
 * the host package name as key and registers PackageReceiver for package broadcasts. init()
 * fetches the advertising ID on a background task, sends a "join" request, stores the returned
 * front and close ad URLs, shows the front ad in ADScreen and then calls checkInstallAd.
 * checkInstallAd matches the click log in config "clickLog" against installed packages, reports
 * each new install to the server, queues the replies in "installedLog" and passes them to the
 * listener on the UI thread. destroy() unregisters the receiver, shows the close ad and reports
 * the session's start and end times.
 */
package com.pridavan.onestore;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.StrictMode;
import android.widget.Toast;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class PridaVan {

	public static final String VERSION = "1.4";

	// 광고 리스너
	private ADListener adListener;

	private Context context;

	private String key;

	private Utility util;

	// 패키지 상태 변화 메시지 리시버
	private PackageReceiver packageReceiver;

	/**
	 * Seconds since the epoch at construction, sent as createTime by destroy.
	 */
	private int createTime;

	// SDK 디버그 모드 여부
	protected static boolean IS_DEBUG = false;

	/**
	 * Runs on the background thread of checkInstallAd. clickLog holds {"item":[...]}, each entry
	 * with userId, pridaVanKey, packageName and time in seconds as text; it is rewritten to keep
	 * only recent entries whose package is not yet installed.
	 */
	private void _checkInstallAd() {

		Utility.log("checkInstallAd()");

		String installLog = util.getConfig("clickLog");

		if (installLog == null || installLog.trim().equals("")) {
			Utility.log("Install log is empty");
			return;
		}

		try {
			installLog = installLog.trim();

			JSONObject json = new JSONObject(installLog);
			JSONArray inList = json.getJSONArray("item");
			JSONArray notInList = new JSONArray();

			ArrayList<String> installedPackages = new ArrayList<String>();

			Utility.log("Exists Install log --------------");
			Utility.log(installLog);

			// 광고 리스트를 순회하면서 특정위치 'item' 안의 패키지리스트가 설치되어 있는지 순회를 합니다.
			for (int i = 0; i < inList.length(); i++) {

				JSONObject item = inList.getJSONObject(i);
				String userId = item.optString("userId");
				String CROSS_ADS_KEY = item.getString("pridaVanKey");
				String PACKAGE_NAME = item.getString("packageName");
				// A time that is not a base-10 number throws to the outer catch, and then clickLog
				// is left unchanged.
				int INSTALL_TIME = Integer.parseInt(item.getString("time"), 10);

				// Entries older than one day are dropped: with now = 1,000,000 s the margin is
				// 913,600, so an entry at 900,000 is skipped.
				long logMargin = System.currentTimeMillis() / 1000 - 60 * 60 * 24;
				if (INSTALL_TIME < logMargin) {
					// 하루가 지난 로그는 새 목록에서 제외
					Utility.log("Old log deleted : " + PACKAGE_NAME);
					continue;
				}

				if (util.isPackageInstalled(PACKAGE_NAME)) {

					boolean isRequesting = false;

					// Several click entries can name the same package; this check sends at most
					// one server request per package in each scan, and the repeats are dropped
					// from the new list.
					for (int j = 0; j < installedPackages.size(); j++) {
						String pkg = installedPackages.get(j);
						if (PACKAGE_NAME.equals(pkg)) {
							isRequesting = true;
							break;
						}
					}

					if (isRequesting)
						continue;

					installedPackages.add(PACKAGE_NAME);

					/*
					 * 설치 확인이 되었으므로 API 서버로 설치확인처리 요청
					 */
					HashMap<String, String> params = util.getDefaultParams();
					params.put("mode", "packageAdded");
					params.put("key", key);
					params.put("packageName", PACKAGE_NAME);
					params.put("pridaVanKey", CROSS_ADS_KEY);
					params.put("userId", userId);

					String strJson = Utility.requestServer(
							util.getApiUrl(),
							params);

					if (strJson != null && !strJson.equals("")) {
						try {
							// Replies are queued only while a listener is set. With an empty
							// installedLog the result is {"item":[reply]}; otherwise the reply is
							// appended to the existing array.
							if (adListener != null) {

								String installLogged = util.getConfig("installedLog");

								JSONObject installJson;
								JSONArray listJson;

								if (installLogged != null
										&& !installLogged.trim().equals("")) {
									installJson = new JSONObject(installLogged);
								} else {
									installJson = new JSONObject();
									installJson.put("item", new JSONArray());
								}

								listJson = installJson.getJSONArray("item");
								listJson.put(new JSONObject(strJson));
								installJson.put("item", listJson);

								util.setConfig("installedLog",
										installJson.toString());
							}
						} catch (Exception e) {
							util.printStackTrace(e);
						}
					}
				} else {
					// Packages not yet installed stay in the log for later scans.
					notInList.put(item);
				}
			}

			/*
			 * Change New List
			 */
			json.remove("item");
			// The rewritten log no longer holds installed or expired entries.
			json.put("item", notInList);
			util.setConfig("clickLog", json.toString());

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Needs a non-empty ADID, which init stores; without it a toast is shown and no activity
	 * starts.
	 */
	private void showAd(String url) {

		String ADID = util.getConfig("ADID");

		if (ADID == null || ADID.equals("")) {
			Toast.makeText(context,
					"사용자 정보를 확인할 수 없습니다.",
					Toast.LENGTH_LONG).show();
			return;
		}

		Intent intent = new Intent();
		intent.setClass(context.getApplicationContext(), ADScreen.class);
		intent.putExtra("url", url);
		context.startActivity(intent);

		if (adListener != null) {
			// Called right after the activity is started, not after the page has loaded.
			adListener.onShow();
		}
	}

	public class PackageReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			// Package broadcasts carry a "package:<name>" URI, so the scheme-specific part is the
			// package name.
			String packageName = intent.getData().getSchemeSpecificPart();
			if (action.equals("android.intent.action.PACKAGE_ADDED")) {
				Utility.log("Package Added : " + packageName);
				// Only an added package triggers an install check; removal and replacement are
				// only logged.
				checkInstallAd();
			} else if (action.equals("android.intent.action.PACKAGE_REMOVED")) {
				Utility.log("Package Removed : " + packageName);
			} else if (action.equals("android.intent.action.PACKAGE_REPLACED")) {
				Utility.log("Package Replaced : " + packageName);
			}

		}
	}

	/**
	 * Constructor
	 * 
	 * @param instance
	 */
	public PridaVan(ContextWrapper instance) {

		Utility.log("PridaVan.init();");

		if (Build.VERSION.SDK_INT > 8) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}

		context = instance;

		util = Utility.getInstance(instance.getBaseContext());
		// Cleared so showAd and checkInstallAd do nothing until init's background task stores a
		// fresh ID.
		util.setConfig("ADID", "");

		createTime = (int) (System.currentTimeMillis() / 1000.0d);

		// The host package name, also read by ADScreen as the key query parameter.
		key = context.getPackageName();
		util.setConfig("key", key);

		/*
		 * PackageMonitor
		 */
		packageReceiver = new PackageReceiver();
		IntentFilter iF = new IntentFilter("android.intent.action.PACKAGE_ADDED");
		iF.addAction("android.intent.action.PACKAGE_REMOVED");
		iF.addAction("android.intent.action.PACKAGE_REPLACED");
		// Without the "package" data scheme the filter would match no package broadcast.
		iF.addDataScheme("package");

		context.registerReceiver(packageReceiver, iF);
	}

	/**
	 * 설치 광고 연동 확인
	 */
	public void checkInstallAd() {

		// ADID 가 생성되지 않았을 경우 로그에 메시지만 발송하고, 아무처리를 하지 않습니다.
		String ADID = util.getConfig("ADID");
		// Before init has stored an ADID there is nothing to report.
		if (ADID == null || ADID.equals("")) {
			Utility.log("checkInstallAd : Not Set ADID");
			return;
		}

		AsyncTask<Void, Void, String> asyncTask = new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {
				_checkInstallAd();
				return "";
			}

			@Override
			protected void onPostExecute(String res) {
				try {
					String strInstalledJson = util.getConfig("installedLog");

					if (strInstalledJson != null
							&& !strInstalledJson.trim().equals("")) {
						JSONObject json = new JSONObject(strInstalledJson);
						JSONArray list = json.getJSONArray("item");
						for (int i = 0; i < list.length(); i++) {
							// 설치 완료된 광고 패키지리스트 전송
							adListener.onPresent(list.getString(i));
						}
						util.setConfig("installedLog", "");
					}
				} catch (Exception e) {
					util.printStackTrace(e);
				}
			}
		};

		asyncTask.execute();
	}

	/**
	 * 앱 종료시 종료로그 전송
	 */
	public void destroy() {

		// Order matters: the receiver is removed first, then the close ad is shown, then the
		// session report is sent.
		Utility.log("PridaVan.destroy();");

		if (packageReceiver != null) {
			context.unregisterReceiver(packageReceiver);
		}

		String closeUrl = util.getConfig("close");

		if (closeUrl != null && !closeUrl.equals("")) {
			showAd(closeUrl);
		}

		HashMap<String, String> params = util.getDefaultParams();
		params.put("mode", "play");
		params.put("key", key);
		params.put("createTime", String.valueOf(createTime));
		params.put("destroyTime",
				String.valueOf((int) (System.currentTimeMillis() / 1000d)));

		util.connect(util.getApiUrl(), params);
	}

	public ADListener getAdListener() {
		return adListener;
	}

	/**
	 * 크로스 애즈 초기화 함수
	 */
	public void init() {

		// The ID lookup and the join request run off the UI thread in doInBackground;
		// onPostExecute then uses the reply on the UI thread.
		AsyncTask<Void, Void, String> asyncTask = new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... voids) {

				String ADID = null;

				if (Build.VERSION.SDK_INT < 9) {
					ADID = util.getUUID();
				} else {

					try {
						AdvertisingIdClient.Info adInfo = AdvertisingIdClient
								.getAdvertisingIdInfo(context);
						// If the lookup fails, ADID stays null and is stored as such, so showAd
						// and checkInstallAd will refuse to work.
						ADID = adInfo != null ? adInfo.getId() : null;
					} catch (Exception e) {
						util.printStackTrace(e);
					}
				}

				util.setConfig("ADID", ADID);
				Utility.log("Set ADID ; " + ADID);

				HashMap<String, String> params = util.getDefaultParams();
				params.put("mode", "join");
				params.put("key", key);

				return Utility.requestServer(util.getApiUrl(), params);
			}

			@Override
			protected void onPostExecute(String strJson) {
				Utility.log("ADID : " + util.getConfig("ADID"));

				if (strJson != null && !strJson.equals("")) {
					try {

						JSONObject json = new JSONObject(strJson);
						// getString throws when a key is missing, so then neither URL is stored
						// and no ad is shown.
						String front = json.getString("front");
						String close = json.getString("close");

						util.setConfig("front", front);
						util.setConfig("close", close);

						if (front != null && !front.equals("")) {
							showAd(front);
						}

					} catch (Exception e) {
						util.printStackTrace(e);
					}
				}

				// Runs after every init, whatever the server replied, since the ADID is set by
				// now.
				checkInstallAd();
			}
		};

		asyncTask.execute();
	}

	public void setAdLintener(ADListener adListener) {
		this.adListener = adListener;
	}

	/**
	 * 사용자 식별자 값 설정
	 * 
	 * @param userId
	 */
	public void setUser(String userId) {
		util.setConfig("userId", userId);
	}

	/**
	 * 오퍼월 오픈
	 */
	public void showOfferWall() {
		// The offer wall is an ordinary ad page opened through showAd at a fixed address.
		showAd("http://ads.example/offerwall/");
	}
}
