/*
 * Sets up app-wide services when the process starts and holds static state that other classes
 * read: the logged-in user, the chosen community, the main activity, the WeChat API handle and the
 * device id. onCreate initialises xUtils and the local database, reads the device id, registers
 * the WeChat API, starts the X5 web environment and installs CrashHandler last. CrashHandler is an
 * eager singleton. On an uncaught exception it gathers version and build fields into a map,
 * appends the stack trace, uploads the text through HttpApi, and then passes the exception to the
 * handler that was installed before it.
 */
package com.tortano.handheldneighbor;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.tortano.handheldneighbor.bean.ResponseBean;
import com.tortano.handheldneighbor.bean.User;
import com.tortano.handheldneighbor.dao.MyDBManager;
import com.tortano.handheldneighbor.http.HttpApi;
import com.tortano.handheldneighbor.ui.MainActivity;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.smtt.sdk.QbSdk;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import org.xutils.x;

public class MyApplication extends Application
{
	/**
	 * Logged-in user's response. KeyListAdapter.reloadKeys reads bizobj.tel from it to pick the
	 * stored keys, so it must be set before any reload.
	 */
	public static ResponseBean<User> currentUser;
	public static Service runningService;
	public static String currentCommunityId = "";
	public static MainActivity mainActivity;
	/**
	 * Set in initWxApi during onCreate. The key list's share handler calls sendReq on it, so it is
	 * non-null for any activity started after the application.
	 */
	public static IWXAPI wxApi;
	public static String deviceId;
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		x.Ext.init(this);// 初始化xUtils3
		// MyDBManager.db is queried later with xUtils selectors, for example in
		// KeyListAdapter.reloadKeys, so both setups run here before any screen opens.
		MyDBManager.init();
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Needs the phone-state permission, and may be null on devices without telephony; without the
		// permission, or where the system keeps device ids from apps, it stays null.
		try {
			deviceId = telephonyManager.getDeviceId();
		} catch (SecurityException e) {
		}
		
		initWxApi();
		// A null callback means no result of the X5 setup is reported back here.
		QbSdk.initX5Environment(getApplicationContext(),null);
		// The crash handler is installed last, so an exception thrown by the earlier steps of
		// onCreate still goes to the previous default handler.
		CrashHandler.getInstance().init(this);
	}

	private void initWxApi() {
		// Creates the API handle and registers the app id, so that later sendReq calls go out
		// under that id.
		wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", true);
		wxApi.registerApp("YOUR_WX_APP_ID");
	}
	
	/**
	 * One instance is built when the class loads, and getInstance always returns it, so init and
	 * every crash share the same map and saved handler.
	 */
	public static class CrashHandler implements Thread.UncaughtExceptionHandler {	
	    public static final String TAG = "CrashHandler";	

	    /**
	     * The default handler in place before init ran; every crash is passed on to it after the
	     * report is uploaded.
	     */
	    private Thread.UncaughtExceptionHandler defaultHandler;
		private MyApplication application;
	    /**
	     * Filled by collectPackageInfo and read by buildCrashReport. It lives as long as the
	     * singleton, so a key seen again replaces its old value rather than adding a line.
	     */
	    private Map<String, String> deviceInfo = new HashMap<String, String>();
	    private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");	

	    private static CrashHandler instance = new CrashHandler();	

	    private CrashHandler() {
	    }	

	    public static CrashHandler getInstance() {
	        return instance;
	    }

	    /**
	     * Records versionName and versionCode, then the static fields of Build and Build.VERSION.
	     * A missing package is only logged, and the build fields are still gathered.
	     */
	    public void collectPackageInfo(Context context) {
	        try {		
	            PackageManager packageManager = context.getPackageManager();	

	            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);	

	            if (packageInfo != null) {	

	                // A null versionName is stored as the four-letter text "null", so the report
	                // line still appears.
	                String versionName = packageInfo.versionName == null ?"null" : packageInfo.versionName;

	                String versionCode = packageInfo.versionCode + "";

	                deviceInfo.put("versionName", versionName);

	                deviceInfo.put("versionCode", versionCode);

	            }
	        } catch (PackageManager.NameNotFoundException e) {	
	            Log.e(TAG, "an error occured when collect package info", e);
	        }
	        // getDeclaredFields also returns fields that get(null) cannot read. Each failure is
	        // caught inside the loop, so one bad field only drops that entry.
	        collectDeviceInfo(Build.class.getDeclaredFields());

	        collectDeviceInfo(Build.VERSION.class.getDeclaredFields());
	    }

	    private void collectDeviceInfo(Field[] fields) {
	        for (Field field : fields) {
	            try {
	                field.setAccessible(true);

	                Object fieldValue = field.get(null);

	                // A null field value throws here, and the catch below skips that field.
	                String value = fieldValue.toString();

	                // Arrays are joined one element per line: {"a","b"} gives "a\nb\n". An empty
	                // array gives "", so the text falls back to the array's own toString.
	                if (fieldValue instanceof String[]) {
	                    StringBuffer valueBf = new StringBuffer();
	                    String[] arr = (String[]) fieldValue;
	                    for (String s : arr) {
	                        valueBf.append(s + "\n");
	                    }
	                    value = valueBf.toString();
	                    if (TextUtils.isEmpty(value))
	                        value = fieldValue.toString();
	                }
	                // The key is the bare field name, so a Build.VERSION field with the same name
	                // as a Build field replaces the earlier entry.
	                deviceInfo.put(field.getName(), value);

	                Log.d(TAG, field.getName() + " : " + field.get(null));
	            } catch (Exception e) {	
	                Log.e(TAG, "an error occured when collect crash info", e);
	            }
	        }
	    }

	    /**
	     * Must run before any crash: handleException passes application to collectPackageInfo and
	     * to the upload, and application is null until this call. The previous handler is read
	     * before this one replaces it.
	     */
	    public void init(MyApplication application) {
	        this.application = application;
	        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
	        Thread.setDefaultUncaughtExceptionHandler(this);
	    }

	    @Override
	    public void uncaughtException(Thread thread, Throwable ex) {
	        // After a non-null exception is reported, it goes on to the handler saved by init.
	        boolean handle = handleException(ex);

	        if (!handle && defaultHandler != null) {
	            defaultHandler.uncaughtException(thread, ex);
	        } else {
	            defaultHandler.uncaughtException(thread, ex);
	        }
	    }

	    private boolean handleException(Throwable ex) {
	        // A null throwable gives false, and nothing is collected or uploaded.
	        if (ex == null)
	            return false;

	        // Package and build details are gathered at crash time, not in init.
	        collectPackageInfo(application);

	        String crashReport = buildCrashReport(ex);

	        HttpApi.uploadErrorLog(application, crashReport);

	        return true;
	    }

	    /**
	     * Writes one "key=value" line per map entry, for example "versionCode=12", in HashMap
	     * iteration order, which is not fixed. The full stack trace printed through a PrintWriter
	     * follows the lines.
	     */
	    private String buildCrashReport(Throwable ex) {
	        StringBuffer sb = new StringBuffer();

	        for (Map.Entry<String, String> entry : deviceInfo.entrySet()) {
	            String key = entry.getKey();
	            String value = entry.getValue();
	            sb.append(key + "=" + value + "\n");
	        }

	        StringWriter writer = new StringWriter();

	        PrintWriter printWriter = new PrintWriter(writer);
	        ex.printStackTrace(printWriter);
	        sb.append(writer.getBuffer().toString());
	        return sb.toString();
	    }
	}

}
