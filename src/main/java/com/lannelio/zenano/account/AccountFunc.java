/*
 * Wraps the app's calls to a member server. It picks a base URL, then builds requests for push
 * messages, update checks, login, password change, password reset and signup, and parses each JSON
 * reply into an int, a string or a PushMsg. The chosen base URL lives in one static field that
 * chooseUrl sets and getUrl reads, so requests made before chooseUrl succeeds go to the primary
 * server. Login and signup also send the package version data and JSON dumps of Build fields read
 * by reflection. A separate path uploads a local message file and deletes it once the server
 * reports success.
 */
package com.lannelio.zenano.account;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.common.utils.HttpRequest;
import com.common.utils.Utils;
import com.lannelio.zenano.R;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountFunc {

	public static final String TAG = "AccountFunc";

	public static final String URLA = "https://server-a.example/ns/";
	public static final String URLB = "https://server-b.example/ns/";

	/**
	 * Null until chooseUrl settles on a server; every request builder reads it through getUrl.
	 */
	private static String URL;

	private AccountFunc() {

	}
	
	// Probes the primary server first and falls back to the secondary one
	public final static boolean chooseUrl(){
		// status stays 0 unless a reply parses and has a Status field; ret only becomes false on
		// the secondary branch below.
		int status = 0;
		boolean ret = true;
		// Once URL is set, later calls skip probing and return true.
		if( URL == null ){
			String url = URLA + "zenano_member.php?action=testUrl";
			try {
				String testStr = Utils.connServerForResult(url);
				JSONObject json = new JSONObject(testStr);
				status = json.getInt("Status");
			} catch (JSONException e) {
				// A reply that is not valid JSON still sets URL to the primary server, but status
				// is 0, so the secondary is probed next and may replace it.
				URL = URLA;
				status = 0;
				e.printStackTrace();
			} catch (UnknownHostException e) {
				e.printStackTrace();
			}
			
			if( status == 1 )
				URL = URLA;
			else{
				url = URLB + "zenano_member.php?action=testUrl";
				try {
					String testStr = Utils.connServerForResult(url);
					JSONObject json = new JSONObject(testStr);
					status = json.getInt("Status");
				} catch (JSONException e) {
					// An unparseable reply from the secondary makes it the URL, and ret stays
					// true.
					URL = URLB;
					status = 0;
					e.printStackTrace();
				} catch (UnknownHostException e) {
					e.printStackTrace();
				}
					
				// For example, if the secondary returns Status 2, or its host cannot be resolved,
				// ret becomes false and URL keeps whatever the primary probe set, which may still
				// be null.
				if( status == 1 )
					URL = URLB;
				else
					ret = false;
			}
		}
		
		return ret;
	}
	
	public final static String getUrl(){
		// Falls back to the primary server when chooseUrl has not set URL.
		if( URL == null )
			return URLA;
		else
			return URL;
	}

	/**
	 * Returns null when the host cannot be resolved, or when the reply is not JSON or lacks Title,
	 * Text or Id.
	 */
	public static PushMsg pushMsg(int uid, Context c){
		PushMsg ret = null;
		Map<String, String> appInfo = getAppVersion(c);
		int curVer = 0; 
		try{ 
			// If getAppVersion found no package, appVer is null, parseInt throws
			// NumberFormatException, and curVer stays 0.
			curVer = Integer.parseInt(appInfo.get("appVer")); 
		} 
		catch(NumberFormatException e) {
			e.printStackTrace();
		}
		
		String url = getUrl() + "zenano_member.php?action=push&Uid=" +  uid + "&Ver=" + curVer;
		
		try {	
			String pushStr = Utils.connServerForResult( url );
			JSONObject json = new JSONObject(pushStr);
			String title  = json.getString("Title");
			String text  = json.getString("Text");
			int id  = json.getInt("Id");
			ret = new PushMsg(id, title, text);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		
		return ret;
	}
	
	/**
	 * Returns the download link only when the server's Ver is strictly greater than the local
	 * version code. For example, server 12 against local 11 gives the link, and 11 against 11
	 * gives null. Every failure is written through Utils.writeMsg together with the URL and
	 * returns null.
	 */
	public static String update(Context c){
		String ret = null;
		Map<String, String> appInfo = getAppVersion(c);
		int curVer = 0; 
		String curName = appInfo.get("appName");
		try{ 
			curVer = Integer.parseInt(appInfo.get("appVer")); 
		} 
		catch(NumberFormatException e) {
			e.printStackTrace();
		}
		
		String url = getUrl() + "zenano_member.php?action=update&Ver=" +  curName;
		
		try {	
			String updateStr = Utils.connServerForResult( url );
			JSONObject json = new JSONObject(updateStr);
			int appVer  = json.getInt("Ver");
			String link = json.getString("Link");
			
			if( appVer > curVer ){
				ret = link;
			}
		} 
		catch (JSONException e) {
			Utils.writeMsg(e);
			Utils.writeMsg(url);
			ret = null;
		} catch (UnknownHostException e) {
			Utils.writeMsg(e);
			Utils.writeMsg(url);
			ret = null;
		}
		catch (Exception e) {
			Utils.writeMsg(e);
			Utils.writeMsg(url);
			ret = null;
		}
		return ret;
	}
	
	/**
	 * Returns the server's Uid when Status is 1. It returns 0 for any other Status, -2 for a reply
	 * that is not JSON or lacks a field, and -1 for any other exception. Callers treat only a
	 * positive value as success.
	 */
	public static int login(String userName, String password, Context c) {
		int ret = 0;
		Map<String, String> appInfo = getAppVersion(c);
		String mobileInfo = collectDeviceInfo(c);
		String osInfo = collectOsInfo(c);
		String appVer = appInfo.get("appVer");
		String appName = appInfo.get("appName");
		String imei = Utils.getImei(c);
		
		
		String url = getUrl() + "zenano_member.php"; 
		Map<String,String> params = new HashMap<String,String>();
		params.put("action", "login");
		params.put("UserName", userName);
		params.put("Password", password);
		params.put("OsInfo", osInfo);
		params.put("MobileInfo", mobileInfo);
		params.put("Imei", imei);
		params.put("AppVer", appVer);
		params.put("AppName", appName);
		
		try {
			String ret1 = HttpRequest.httpPost(url, params);
			JSONObject jRet = new JSONObject(ret1);
			int status = jRet.getInt("Status");
			if(status==1){
				ret = jRet.getInt("Uid");
			}
		}
		catch(JSONException e){
			e.printStackTrace();
			ret = -2;
		} 
		catch( Exception e ){
			e.printStackTrace();
			ret = -1;
		}
		
		return ret;
	}

	/**
	 * Returns the server's Status value directly. The -2 (parse failure) and -1 (other failure)
	 * codes share that range, so callers must tell them apart from server codes.
	 */
	public static int changePassword(String userName, String password, String newPassword, Context c) {
		int ret = 0;
		
		String url = getUrl() + "zenano_member.php"; 
		Map<String,String> params = new HashMap<String,String>();
		params.put("action", "changePassword");
		params.put("UserName", userName);
		params.put("Password", password);
		params.put("NewPassword", newPassword);
		
		try {
			String ret1 = HttpRequest.httpPost(url, params);
			JSONObject jRet = new JSONObject(ret1);
			ret = jRet.getInt("Status");
		}
		catch(JSONException e){
			e.printStackTrace();
			ret = -2;
		} 
		catch( Exception e ){
			e.printStackTrace();
			ret = -1;
		}
		
		return ret;
	}
	/**
	 * Uses the same return mapping as changePassword. On a parse failure the raw reply in ret1 is
	 * logged so the body can be inspected.
	 */
	public static int resetPwd(String mail, Context c) {
		int ret = 0;
		Map<String, String> params = new HashMap<String, String>();
		params.put("action", "resetPwd");
		params.put("mail", mail);

		String ret1 = "";
		String url = getUrl() + "zenano_member.php";
		try {
			ret1 = HttpRequest.httpPost(url, params);
			JSONObject jRet = new JSONObject(ret1);
			ret = jRet.getInt("Status");
		} catch (JSONException e) {
			e.printStackTrace();
			Log.e(TAG, ret1);
			ret = -2;
		} catch (Exception e) {
			e.printStackTrace();
			ret = -1;
		}

		return ret;
	}
	/**
	 * Uses the same return mapping as login. Numbers are turned into strings by concatenation, so
	 * a height of 1.75 is sent as "1.75". The language comes from the lang_name string resource,
	 * read before the try block.
	 */
	public static int signup(String userName, String password, String mail, double height, double weight, Date birthday, int gender, Context c) {
		int ret = 0;
		Map<String, String> appInfo = getAppVersion(c);
		String mobileInfo = collectDeviceInfo(c);
		String osInfo = collectOsInfo(c);
		String appVer = appInfo.get("appVer");
		String appName = appInfo.get("appName");
		String imei = Utils.getImei(c);
		
		
		
		String url = getUrl() + "zenano_member.php"; 
		Map<String,String> params = new HashMap<String,String>();
		params.put("action", "register");
		params.put("UserName", userName);
		params.put("Password", password);
		params.put("OsInfo", osInfo);
		params.put("MobileInfo", mobileInfo);
		params.put("Imei", imei);
		params.put("AppVer", appVer);
		params.put("AppName", appName);
		params.put("EMail", mail);
		params.put("Height", "" + height);
		params.put("Weight", "" + weight);
		params.put("Gender", "" + gender);
		params.put("Birthday", Utils.parseDateForServer( birthday ));
		params.put("Language", c.getString(R.string.lang_name) );
		
		String ret1 = "";
		try {
			ret1 = HttpRequest.httpPost(url, params);
			JSONObject jRet = new JSONObject(ret1);
			int status = jRet.getInt("Status");
			if( status == 1 ){
				ret = jRet.getInt("Uid");
			}
		}
		catch(JSONException e){
			e.printStackTrace();
			Log.e(TAG, ret1);
			ret = -2;
		} 
		catch( Exception e ){
			e.printStackTrace();
			ret = -1;
		}
		
		return ret;
	}
	
	/**
	 * Returns appName as the version name, or the literal "null" when absent, and appVer as the
	 * version code in string form. The map is empty when the package cannot be found, so get then
	 * returns null.
	 */
	public static Map<String, String> getAppVersion(Context context) {
		Map<String, String> info = new HashMap<String, String>();
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
			if (pi != null) {
				String versionName = pi.versionName == null ? "null"
						: pi.versionName;
				String versionCode = pi.versionCode + "";
				info.put("appName", versionName);
				info.put("appVer", versionCode);
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return info;
	}
	
	/**
	 * Serialises each declared field of Build.VERSION into a JSON object of field name to its
	 * toString value. For static fields, the argument passed to get is ignored. Fields that cannot
	 * be read are skipped after their stack trace is printed.
	 */
	public static String collectOsInfo(Context context) {
		JSONObject info = new JSONObject();
		Field[] fields = Build.VERSION.class.getDeclaredFields();
		for (Field field : fields) {
			try {
				field.setAccessible(true);
				info.put(field.getName(), field.get("").toString());
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
		return info.toString();
	}

	/**
	 * Does the same reflection dump as collectOsInfo, but over the fields of Build.
	 */
	public static String collectDeviceInfo(Context context) {
		JSONObject info = new JSONObject();
		Field[] fields = Build.class.getDeclaredFields();
		for (Field field : fields) {
			try {
				field.setAccessible(true);
				info.put(field.getName(), field.get("").toString());
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
		return info.toString();
	}

	/**
	 * Turns any exception from the upload into false. The stack trace and each nested cause, with
	 * a yyyy-MM-dd-HH-mm-ss timestamp, are written through Utils.writeMsg.
	 */
	public static boolean uploadErrLog(Context c) {
		
		boolean ret = false;
		try{
			ret = uploadErrLogNoCatch(c);
		}
		catch(Exception ex){
			StringBuffer errMsg = new StringBuffer();
			Writer errWriter = new StringWriter();
			PrintWriter errPW = new PrintWriter(errWriter);
			ex.printStackTrace(errPW);
			Throwable cause = ex.getCause();
			while (cause != null) {
				cause.printStackTrace(errPW);
				cause = cause.getCause();
			}
			errPW.close();
			String result = errWriter.toString();
			errMsg.append(result);	
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
			String time = sdf.format( new Date() );
			
			Utils.writeMsg("Error when upload\n");
			Utils.writeMsg("Time:\t" + time + "\n" );
			Utils.writeMsg(errMsg.toString() + "\n");
		}
		return ret;
	}
	/**
	 * Returns true when msg.txt does not exist in the app's files directory. A file over 100000
	 * bytes is deleted unsent and returns false. Otherwise the file is posted as msg_<imei>_<epoch
	 * millis> with the version name, and it is deleted only when the reply has Status 1.
	 */
	private static boolean uploadErrLogNoCatch(Context c) {
		String url = getUrl() + "upf.php";
		File path = c.getFilesDir();
		Date now = new Date();
		long milli = now.getTime();
		File file = (new File(path, "msg.txt"));
		if( !file.exists() )
			return true;
		if( file.length() > 100000 ){
			file.delete();
			return false;
		}
		else{
			String version = "";
			PackageManager packageManager = c.getPackageManager();
			PackageInfo packInfo = null;
			try {
				packInfo = packageManager.getPackageInfo(c.getPackageName(),0);
				version = packInfo.versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			
			String fn = "msg_" + Utils.getImei(c) + "_" + milli;
			String ret = HttpRequest.httpPostFileUpload(url, file.getAbsolutePath(), fn, version);
			Log.d("DBG", "Ret:\t" + ret);
			try {
				// A null reply becomes "", which makes the JSON parse fail, so the file is kept
				// for a later attempt.
				ret = ret == null? "" : ret;
				JSONObject jRet = new JSONObject(ret);
				int status = jRet.getInt("Status");
				if( status == 1 ){
					file.delete();
					return true;
				}
			} 
			catch (JSONException e) {
				e.printStackTrace();
			}
			
			return false;
		}
	}

}
