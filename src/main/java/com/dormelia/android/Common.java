/*
 * Keeps one shared object of session state for the whole app: user identity, location, message
 * counters, update info and view-loaded flags. setUser caches uid, sid, session and school in
 * memory and also writes them to SharedPreferenceUtil. Each getter falls back to the stored
 * preference whenever the cached value is unset. clearData wipes the auto-login and cached-list
 * preferences, stops JPush and drops the singleton. The next getInstance call therefore starts
 * from defaults.
 */
package com.dormelia.android;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import cn.jpush.android.api.JPushInterface;

import com.dormelia.android.been.GeoData;
import com.dormelia.android.been.User;
import com.dormelia.android.database.SharedPreferenceUtil;
import com.dormelia.android.util.CommonUtil;

public class  Common {

	private static Common common;
	
	
	
	public String channelList;
	
	public int lat = 0;
	public int lng = 0;
	public String address = "";
	
	public String shareContent = "";
	
	public int messageCount = 0;
	
	public int hxMessageCound = 0;
	
	
	public boolean newRegister = false;
	
	public int inviteduid = -1; 
	
	public String resolution = "";
	
	private String uid = "";
	private String sid = "";
	private String school = "";
	public String regionCode = "";
	
	private String session = "";
	
	public boolean isDeviceInvalid = false;
	
	/** 登入之后可以更新 */
	public String UPDATE_COMTENT = "";
	public String UPDATE_URL = "";
	
	public boolean XIAONIEVIEW_ISLOAD = false;
	public boolean FRIENDVIEW_ISLOAD = false;
	public boolean HOTVIEW_ISLOAD = false;	
	
	
    /**
     * Creates the instance lazily; after clearData or setInstance(null), the next call builds a
     * fresh one with all fields at their defaults.
     */
    public static Common getInstance() {
        if (common == null) {
        	common = new Common();
        }
        return common;
    }
    
    public static void setInstance(Common _common){
    	common = _common;
    }
    
    
	/**
	 * A null user is ignored and leaves the cached and stored values unchanged.
	 */
	public void setUser(Context mContext, User user){
		if(null != user){
			// Memory fields and the preference keys user_uid, user_sid, user_school and
			// user_session are written together, so a new instance can reload them.
			uid = user.getUid();
			sid = user.getSid();
			session = user.getSession();
			school = user.getSchoolName();
			
			SharedPreferenceUtil.getInstance(mContext).putString("user_uid", uid);
			SharedPreferenceUtil.getInstance(mContext).putString("user_sid", sid);
			SharedPreferenceUtil.getInstance(mContext).putString("user_school", user.getSchoolName());
			SharedPreferenceUtil.getInstance(mContext).putString("user_session", session);
		}
	}
	
	/**
	 * When CommonUtil.isNull reports the cached uid unset, it is reloaded from preferences. Any
	 * value still reported unset becomes an empty string, which is cached and returned. The sid,
	 * school and session getters below follow the same steps.
	 */
	public String getUid(Context mContext){
		if(CommonUtil.isNull(uid)){
			uid = SharedPreferenceUtil.getInstance(mContext).getString("user_uid");
		}
		
		if(CommonUtil.isNull(uid)){
			uid = "";
		}
		
		return uid;
	}
	
	public String getSid(Context mContext){
		if(CommonUtil.isNull(sid)){
			sid = SharedPreferenceUtil.getInstance(mContext).getString("user_sid");
		}
	
		if(CommonUtil.isNull(sid)){
			sid = "";
		}
		
		return sid;
	}
	
	public String getSchool(Context mContext){
		if(CommonUtil.isNull(school)){
			school = SharedPreferenceUtil.getInstance(mContext).getString("user_school");
		}
		
		if(CommonUtil.isNull(school)){
			school = "";
		}
		
		return school;
	}
	
	public String getSession(Context mContext){
		if(CommonUtil.isNull(session)){
			session = SharedPreferenceUtil.getInstance(mContext).getString("user_session");
		}
		
		if(CommonUtil.isNull(session)){
			session = "";
		}
		
		return session;
	}
	
	/**
	 * Builds a new GeoData on each call, so later changes to lat, lng or address don't reach a
	 * copy already returned.
	 */
	public GeoData getGeoData(Context mContext){
		GeoData geo = new GeoData();
		geo.lat = lat;
		geo.lng = lng;
		geo.address = address;
		
		return geo;
	}
	
    /**
     * Reads the UMENG_CHANNEL manifest meta-data. Any exception is caught, including a
     * NullPointerException when the application has no meta-data, and then an empty string is
     * returned.
     */
    public static String getChannel(Context context) {
    	String channel = "";
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo appInfo = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Object msg = appInfo.metaData.get("UMENG_CHANNEL");
            if (msg != null) {
                channel = msg.toString();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return channel;
    }

    
	/**
	 * The uid, sid and session preferences are left in place here, so getters on the next instance
	 * still reload them.
	 */
	public static void clearData(Context mContext){
		// 清空用户自动登录
		SharedPreferenceUtil.getInstance(mContext).putBoolean("user_auto_login", false);
		SharedPreferenceUtil.getInstance(mContext).putString("user_pwd", "");
		
		SharedPreferenceUtil.getInstance(mContext).putString("hall_school_list","");
        SharedPreferenceUtil.getInstance(mContext).putString("hall_hot_list", "");
        SharedPreferenceUtil.getInstance(mContext).putString("hall_friend_list", "");
        
        JPushInterface.stopPush(mContext);
        JPushInterface.onKillProcess(mContext);
        // Code that still holds the old object keeps its values; only getInstance callers see the
        // fresh one.
        common = null;
	}
}
