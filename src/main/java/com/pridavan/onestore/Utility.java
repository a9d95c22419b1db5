/*
 * Provides a shared helper that sends form-encoded HTTP requests to an ad API, keeps key/value
 * settings in the tbl_setting table, records a JSON click log of (pridaVanKey, package) pairs, and
 * gathers device identifiers into default request parameters. The single instance from getInstance
 * holds the first Context it was given, and every database and system-service call goes through
 * that Context. All network traffic ends in the static requestServer, reached directly, from a
 * worker thread for error reports, or through HttpAccess tasks whose result connect waits for.
 * addCpiLog reads and writes its log through getConfig and setConfig, which rely on getConfigs and
 * addConfig.
 */
package com.pridavan.onestore;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class Utility {
	/**
	 * Shared instance, created lazily by getInstance and not replaced afterwards.
	 */
	private static Utility util;
	private Context context = null;
	/**
	 * Base endpoint for API calls; a JVM system property named pridavan.api overrides the built-in
	 * default if it is set before this class initializes.
	 */
	private final static String API_URL = System.getProperty("pridavan.api", "http://api.adserver.example/api/");	

	private Utility(Context context){
		this.context = context;
	}
	
	/**
	 * Copies the package and pridaVanKey query parameters into JSON, using an empty string for
	 * each one that is absent, so both keys are always present; e.g. a URL ending ?package=a.b
	 * yields package a.b and an empty pridaVanKey. This is the shape addCpiLog reads.
	 */
	protected static JSONObject getAdInfoFromUrl(String url){
		JSONObject data = new JSONObject();
		Uri uri = Uri.parse(url);
		String packageName = uri.getQueryParameter("package");
		if(packageName == null){
			packageName = "";
		}
		String pridaVanKey = uri.getQueryParameter("pridaVanKey");
		if(pridaVanKey == null){
			pridaVanKey = "";
		}
		try {
			data.put("package", packageName);
			data.put("pridaVanKey", pridaVanKey);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return data;
	}
	/**
	 * Only the Context from the first call is stored; later calls return the same instance and
	 * ignore their argument.
	 */
	public static Utility getInstance(Context context){
		if(util == null){
			util = new Utility(context);
		}
		return util;
	}
	/**
	 * Writes to logcat under the CROSS-ADS tag only when PridaVan.IS_DEBUG is true.
	 */
	static void log(String mLog){
		if(PridaVan.IS_DEBUG){
			Log.d("CROSS-ADS", mLog);
		}
	}

	/**
	 * Sends a POST with the map as a form body when data is non-null, otherwise a GET. It returns
	 * the whole body with a newline after each line, or null on any exception, including a connect
	 * or read timeout of 5 seconds.
	 */
	protected static String requestServer(String url, HashMap<String, String> data){
	    URL mUrl;
	    HttpURLConnection urlConnection = null;
		try {
            mUrl = new URL(url);
            urlConnection = (HttpURLConnection) mUrl.openConnection();
            urlConnection.setConnectTimeout(5000);
            urlConnection.setReadTimeout(5000);
            
            String urlParameters = "";
            if(data != null){//POST
            	Iterator<Map.Entry<String, String>> iterator = data.entrySet().iterator();
            	while (iterator.hasNext()) {
                    Map.Entry<String, String> pairs = iterator.next();
                    String value = pairs.getValue()!=null?pairs.getValue():"";
                    // Each pair gets a leading '&', e.g. {a=1, b=x y} gives &a=1&b=x+y in HashMap
                    // iteration order. Only values are URL-encoded, keys go in as they are, and
                    // null values become empty.
                    urlParameters += "&"+pairs.getKey()+"="+ URLEncoder.encode(value, "UTF-8");
                }
            	log("URL : "+url+urlParameters);
            	urlConnection.setRequestMethod("POST");
            	urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            	urlConnection.setRequestProperty("Content-Length", Integer.toString(urlParameters.getBytes().length));
            	urlConnection.setUseCaches(false);
            	urlConnection.setDoInput(true);
            	urlConnection.setDoOutput(true);
            	//Send request
            	DataOutputStream wr = new DataOutputStream (urlConnection.getOutputStream());
            	wr.writeBytes(urlParameters);
            	wr.flush();
            	wr.close();
            }else{//GET
            	urlConnection.setRequestMethod("GET");
            }
            
            // Reading the input stream is what triggers a GET, and a non-2xx status makes it
            // throw, which ends in a null return.
            InputStream in = urlConnection.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));            
            StringBuffer buffer = new StringBuffer(); 
            String line = "";
            while ((line = reader.readLine()) != null) {
                buffer.append(line).append('\n');
            }
            reader.close();
            log("Response : "+buffer.toString());
            return buffer.toString();
        }   catch (Exception e) {
        	e.printStackTrace();
        }   finally {
            // Disconnect runs on both the success and the failure path.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
		return null;
	}
	
	/**
	 * Inserts a new row without checking for an existing key, so callers wanting one value per key
	 * use setConfig instead; true only for a positive row id.
	 */
	protected boolean addConfig(String name, String value){
		long id = 0;
		
		NTHSQLiteHelper dbHelper = NTHSQLiteHelper.getInstance(this.context);
		ContentValues values = new ContentValues();
		
		values.put("key", name);
		values.put("val", value);
		
		id = dbHelper.insert("tbl_setting", null, values);
		
		return id>0;
	}
	
	/**
	 * Records a click under the clickLog setting as {item: [...]}. A missing, empty or unparsable
	 * stored value starts a fresh log. A matching (pridaVanKey, package) entry only gets its
	 * userId refreshed and keeps its original time; otherwise a new entry is appended with the
	 * current epoch seconds. Returns false for a blank key or package, else whether the save
	 * succeeded.
	 */
	protected boolean addCpiLog(JSONObject newLog) throws Exception{
		log("addCpiLog();");
		log("log : "+newLog.toString());
		JSONObject currentLog = null;
		String logString = getConfig("clickLog");
		if(logString == null || logString.equals("")){
			currentLog = new JSONObject();
			currentLog.put("item", new JSONArray());
		}else{
			try {
				currentLog = new JSONObject(logString);
			} catch (Exception e) {
				currentLog = new JSONObject();
				currentLog.put("item", new JSONArray());
			}			
		}
		log("Now Log : "+currentLog.toString());
		
		String userId = this.getConfig("userId");
		boolean isNewLog = true;
		// getString throws JSONException when either key is absent, and that propagates to the
		// caller.
		String pridaVanKey = newLog.getString("pridaVanKey");
		String packageName = newLog.getString("package");
		if(pridaVanKey == null || packageName == null || pridaVanKey.equals("") || packageName.equals("")){
			log("Wrong log");
			return false;
		}
		JSONArray allLogs = currentLog.getJSONArray("item");
		for(int i = 0 ; i < allLogs.length() ; i++){
			JSONObject log = allLogs.getJSONObject(i);
			String pridaVanKey_ = log.getString("pridaVanKey");
			// Stored entries use packageName, while the incoming object uses package.
			String packageName_ = log.getString("packageName");
			String time_ = log.getString("time");
			if(pridaVanKey.equals(pridaVanKey_) && packageName.equals(packageName_)){
				allLogs.getJSONObject(i).put("userId", userId);
				isNewLog = false;
				break;
			}
		}

		if(isNewLog){
			JSONObject newLog_ = new JSONObject();
			newLog_.put("userId", userId);
			newLog_.put("pridaVanKey", pridaVanKey);
			newLog_.put("packageName", packageName);
			newLog_.put("time", System.currentTimeMillis()/1000);
			allLogs.put(newLog_);
		}
		currentLog.remove("item");
		currentLog.put("item", allLogs);
		// The whole log is rewritten as one string under a single key.
		boolean result = setConfig("clickLog", currentLog.toString());
		log("CPI Click Log ---------------------------------------");
		log(currentLog.toString());
		return result;
	}
	
	/**
	 * Runs the request on an AsyncTask and blocks the calling thread on get(). The result is an
	 * empty string if execution throws, but null when requestServer itself fails.
	 */
	protected String connect(String url){
		String response = "";
		try {
			response = new HttpAccess().execute(url).get();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return response;
	}
	
	/**
	 * Turns a query string such as ?a=1&b=2 into a map and posts it; without the '?' Uri.parse
	 * finds no query parameters. Null values are skipped, and for a repeated name
	 * getQueryParameter keeps the first value.
	 */
	protected String connect(String url, String data){
		Uri u = Uri.parse(data);
		HashMap<String, String> hashMap = new HashMap<String, String>();
		Set<String> queryNames = u.getQueryParameterNames();
	    for (String key: queryNames) {
	        if(key != null){
		        String value = u.getQueryParameter(key);
		        if(value != null){
		        	hashMap.put(key, value);
		        }
	        }
	    }
		return connect(url, hashMap);
	}
	
	/**
	 * Sets the POST map before execute; a null map makes requestServer send a GET.
	 */
	protected String connect(String url, HashMap<String, String> data){
		String response = "";
		try {
			HttpAccess access = new HttpAccess();
			access.setPostData(data);
			response = access.execute(url).get();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return response;
	}
	
	public String getApiUrl(){
		return API_URL;
	}
	
	/**
	 * Returns the first stored value for the key, or null when there is none; getConfigs has
	 * already dropped rows whose value is null.
	 */
	protected String getConfig(String name){	
		ArrayList<String> settings = getConfigs(name);
		if(settings.isEmpty()){
			return null;
		}else{
			return settings.get(0);
		}
	}
	
	protected ArrayList<String> getConfigs(String name){
		NTHSQLiteHelper dbHelper = NTHSQLiteHelper.getInstance(this.context);
		ArrayList<String> values = new ArrayList<String>();
		
		Cursor cursor = dbHelper.query(
				"tbl_setting",				
				new String[]{"key", "val" },
				"key = ?",
				new String[]{name},
				null,null,null);
		
		// With no rows, the cursor is closed and an empty list is returned, never null.
		if(cursor.getCount() == 0 || !cursor.moveToFirst()){
			cursor.close();
			return values;
		}else{
			do {
				try {
					// Column 1 is val, following the projection order.
					if(cursor.getString(1) != null)
					values.add(cursor.getString(1));
				} catch (Exception e) {
					this.printStackTrace(e);
				}
			} while (cursor.moveToNext());
		}
		cursor.close();
		
		return values;
	}
	
	/**
	 * Builds the base parameters for API requests. country holds the language code (e.g. en), and
	 * uuid is whatever is stored under ADID, possibly null, which requestServer sends as an empty
	 * value.
	 */
	HashMap<String, String> getDefaultParams(){
		HashMap<String, String> requestData = new HashMap<String, String>();
        requestData.put("sdkVersion", PridaVan.VERSION);
        requestData.put("country", Locale.getDefault().getLanguage());
        requestData.put("device", getDeviceId());
        requestData.put("number", getMobileNo());
        requestData.put("imei", getImei());
        requestData.put("macAddress", getMacAddress());
        requestData.put("version", Build.VERSION.RELEASE);
        requestData.put("uuid", getConfig("ADID"));
        requestData.put("debug", PridaVan.IS_DEBUG?"1":"0");
        return requestData;
	}
	
	public String getDeviceId(){
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);	
	}
	
	public String getImei(){
		String res = "";
		try{
			// Any exception here leaves the empty string as the result.
			res = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
		}catch(Exception e){
			
		}
		return res;
	}
	
	public String getMacAddress(){
		String res = "";
		try{
			WifiManager wManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			res = wManager.getConnectionInfo().getMacAddress();
		}catch(Exception e){
			
		}
		return res;
	}
	
	// Keeps the last 9 digits of the line number and prefixes "01" or "0"
	public String getMobileNo(){
		String res = "00000000000";
		try{
			String mobile = "";
			mobile = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number();
			// A null number or one shorter than 9 characters throws, leaving the all-zero default;
			// a number ending 912345678 becomes 0912345678, and one ending 012345678 becomes
			// 01012345678.
			mobile = mobile.substring(mobile.length()-9);
			if(mobile.startsWith("0")){
				res = "01" + mobile;
			}else{
				res = "0" + mobile;
			}
		}catch(Exception e){
			
		}
		return res;
	}
	
	public String getUUID(){
        // Builds a 15-character string: 35 followed by the last decimal digit of the length of
        // each of 13 Build fields; e.g. a MODEL of length 12 contributes 2.
        String m_szDevIDShort = "35" +
                (Build.BOARD.length() % 10) + (Build.BRAND.length() % 10) + 
                (Build.CPU_ABI.length() % 10) + (Build.DEVICE.length() % 10) + 
                (Build.DISPLAY.length() % 10) + (Build.HOST.length() % 10) + 
                (Build.ID.length() % 10) + (Build.MANUFACTURER.length() % 10) + 
                (Build.MODEL.length() % 10) + (Build.PRODUCT.length() % 10) + 
                (Build.TAGS.length() % 10) + (Build.TYPE.length() % 10) + 
                (Build.USER.length() % 10) ;
		return m_szDevIDShort;
	}
	
	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// True only when there is an active network that is both available and connected.
		if (netInfo != null && netInfo.isAvailable() && netInfo.isConnected()) {
			return true;
		}
		return false;	
	}
	
	protected boolean isPackageInstalled(String packagename) {
	    try {
	    	// Any successful lookup counts as installed, and only NameNotFoundException maps to
	    	// false.
	    	context.getPackageManager().getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
	        return true;
	    } catch (PackageManager.NameNotFoundException e) {
	        return false;
	    }
	}
	
	/**
	 * Only when debugging, posts the message, stack trace and default parameters with mode=error
	 * to the API URL on a new thread so the caller does not wait, then prints the trace locally;
	 * otherwise it does nothing.
	 */
	public void printStackTrace(Exception e) {
		if(PridaVan.IS_DEBUG){
			log("printStackTrace");
			String stackTrace = "";
			StackTraceElement[] stackTraceElements = e.getStackTrace();
			for(int i = 0 ; i < stackTraceElements.length ; i++){
				stackTrace += stackTraceElements[i]+"\n";
			}
			// The message comes first, then one stack frame per line.
			stackTrace = e.getMessage()+"\n"+stackTrace;
			HashMap<String, String> requestData = getDefaultParams();
			requestData.put("mode", "error");
			requestData.put("error", e.getMessage());
			requestData.put("stackTrace", stackTrace);
			
			final HashMap<String, String> httpParams = requestData;
			Thread sendLog = new Thread(new Runnable() {
				
				@Override
				public void run() {
					Utility.requestServer(getApiUrl(), httpParams);
				}
			});
			
			sendLog.start();
			e.printStackTrace();
		}
	}
	
	/**
	 * Upsert: queries the key, inserts through addConfig when it is absent, otherwise updates
	 * every row with that key; returns whether any row was written.
	 */
	protected boolean setConfig(String name, String value){
		boolean result = false;
		NTHSQLiteHelper dbHelper = NTHSQLiteHelper.getInstance(this.context);
		
		Cursor cursor = dbHelper.query(
				"tbl_setting",				
				new String[]{"key", "val" },
				"key = ?",
				new String[]{name},
				null,null,null);
		
		if(cursor.getCount() == 0 || !cursor.moveToFirst()){
			result = addConfig(name, value);
		}else{
			ContentValues values = new ContentValues();
			values.put("val", value);	
			
			long rows = dbHelper.update(
					"tbl_setting", 
					values, 
					"key = ?", 
					new String[]{name});
			result = rows>0;
		}
		cursor.close();
		return result;
	}
	
	
	/**
	 * Wraps requestServer in an AsyncTask. setPostData must be called before execute to send a
	 * POST; without data it sends a GET. Only the first URL argument is used.
	 */
	protected static class HttpAccess extends AsyncTask<String, String, String> {
        private HashMap<String, String> mData = null;
        
        @Override
        protected String doInBackground(String... params) {
            return Utility.requestServer(params[0], mData);
        }

        public void setPostData(HashMap<String, String> data){
            mData = data;
        }
    }
}
