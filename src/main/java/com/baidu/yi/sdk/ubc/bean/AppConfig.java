/*
 * Holds process-wide static settings for the UBC module, filled by init. loadConfig first resolves
 * the channel id, then sets the version string, then reads the upload cycle and Wi-Fi flag from
 * the "ubcconfig.xml" asset. After that, init stores Uid from CommonParam. Every field is a public
 * static with no locking, so readers see the initial values until init has run. getConfigInfo
 * renders the current values as text.
 */
package com.baidu.yi.sdk.ubc.bean;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.baidu.android.bba.common.util.CommonParam;
import com.calvilor.appdeliversdk.web.internal.util.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Properties;

public class AppConfig {
	
	private static final String TAG = AppConfig.class.getSimpleName();
	
	public static String PUBLIC_KEY = null;
	public static final int APP_ID = 0xD000;
	public static int UPLOAD_CYCLE = 0;
	public static boolean WIFI_ONLY = false;
	
	public static String CHANNEL = "0";
	public static String VERSION = "";
	
    private final static int DEFAULT_UPLOAD_CIRCLE = 0;
    private final static String KEY_UPLOAD_CIRCLE = "upload_cycle";
    private final static String KEY_WIFI_ONLY = "wifi_only";
    private final static String KEY_CHANNEL_ID = "channel_id";
    
    public static String Uid = null;
    public static boolean WifiOnly = false;
    
    public static String PRIVATE_KEY = null;
    
	/**
	 * loadConfig catches every Exception itself, so Uid is always assigned after it, even when
	 * config loading failed partway.
	 */
	public static void init(Context ctx) {
		Logger.d(TAG, "init...");
		loadConfig(ctx);
		Uid = CommonParam.getCUID(ctx);
	}
	
	/**
	 * A non-empty "channel_setted" value in the default shared preferences wins over the first
	 * line of the "channel" asset. Returns false only on IOException, such as a missing asset. An
	 * empty first line leaves CHANNEL at "0" but still returns true.
	 */
	private static boolean getChannelIdFromChannel(Context ctx) {
		boolean bResult = true;
		BufferedReader reader;
		String channel;
		try {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
			channel = sp.getString("channel_setted", "");
			if (channel != null && !channel.equals("")) {
				CHANNEL = channel;
				Logger.d(TAG, "get channel id:" + CHANNEL);
			} else {
				reader = new BufferedReader(new InputStreamReader(ctx.getAssets()
						.open("channel")));
				channel = reader.readLine();
				if (!TextUtils.isEmpty(channel)) {
					CHANNEL = channel;
					Logger.d(TAG, "get channel id:" + CHANNEL);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			Logger.w(TAG, "get channel id error!");
			bResult = false;
		}

		return bResult;
	}
	
	private static void getVersion() {
		VERSION = "1.0.0";
	}
	
	/**
	 * Steps run in order and share one catch. A failure in the properties part, such as a missing
	 * asset or a non-numeric cycle, is only logged and leaves UPLOAD_CYCLE and WIFI_ONLY at their
	 * prior values. CHANNEL and VERSION are already set by then.
	 */
	private static void loadConfig(Context ctx) {
	    
		try {
			
			boolean channelGetResult = getChannelIdFromChannel(ctx);
			if (!channelGetResult) {
				Logger.w(TAG, "not getChannelIdFromChannel");
			}
			
			getVersion();
			
		     Properties mProperties = new Properties();
	    	 InputStream in = ctx.getAssets().open("ubcconfig.xml");
		     InputStreamReader inputStreamReader = new InputStreamReader(in, "utf-8");
		     // Properties.load reads key=value lines, so the asset is parsed as a properties file
		     // despite its extension.
		     mProperties.load(inputStreamReader);
		     inputStreamReader.close();
		     in.close();
		     
		     // Both settings are applied only when upload_cycle is present. For example, a file
		     // holding just "wifi_only=true" leaves WIFI_ONLY false.
		     if(mProperties.containsKey(KEY_UPLOAD_CIRCLE)) {
		    	 UPLOAD_CYCLE = Integer.parseInt(mProperties.getProperty(KEY_UPLOAD_CIRCLE, Integer.toString(DEFAULT_UPLOAD_CIRCLE)));
		    	 // Boolean.parseBoolean yields true only for "true" in any case; any other text
		    	 // gives false.
		    	 WIFI_ONLY = Boolean.parseBoolean(mProperties.getProperty(KEY_WIFI_ONLY, Boolean.toString(false)));
		    	 
		     }
		     
	    } catch (UnsupportedEncodingException unSupport) {
	        Logger.d(TAG, "Exception:" + unSupport.getMessage());
	    } catch (Exception e) {
	        Logger.d(TAG, "Exception:" + e.getMessage());
	    }
		
	    Logger.d(TAG, "loadConfig, CHANNEL = "+CHANNEL + ", UPLOAD_CYCLE = " + UPLOAD_CYCLE +
	    		", WIFI_ONLY = "+WIFI_ONLY+", VERSION = "+VERSION);
	}

	/**
	 * Builds a multi-line dump of the static fields for logging or display, using whatever values
	 * init has set so far.
	 */
	public static String getConfigInfo() {
		StringBuilder sb = new StringBuilder();
		sb.append("AppId = ").append(APP_ID).append("\n")
		  .append("UploadCycle = ").append(UPLOAD_CYCLE).append("\n")
		  .append("WifiOnly = ").append(WIFI_ONLY).append("\n")
		  .append("Channel = ").append(CHANNEL).append("\n\n")
		  .append("PublicKey = ").append(PUBLIC_KEY).append("\n\n")
		  .append("PrivateKey = ").append(PRIVATE_KEY)
		  .append("appver = ").append(VERSION).append("\n");
		
		return sb.toString();
	}
	
}
