/*
 * Sets up process-wide services once, when the app process starts. onCreate first publishes this
 * object through two static fields and records the start time. It then initializes push, image
 * loading and the Easemob chat SDK, in that order. The chat setup turns on automatic acceptance of
 * friend invitations. It also registers a notification click handler that builds an intent to open
 * the chat screen, but only for one-to-one messages.
 */
package com.dormelia.android;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.JPushInterface;

import com.easemob.chat.EMChat;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMChatOptions;
import com.easemob.chat.EMMessage;
import com.easemob.chat.EMMessage.ChatType;
import com.easemob.chat.OnNotificationClickListener;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.dormelia.android.ui.chat.ChatMainActivity;

public class BaseApplication extends Application{
    private static BaseApplication instance;

    public static Context applicationContext;
    
    public long mLoginTime;

	@Override
	public void onCreate() {
		super.onCreate();
        // Both statics must be set before initHuanxin runs, because EMChat.init and the
        // notification listener read applicationContext.
        applicationContext = this;
        instance = this;
        // Holds the process start time in milliseconds, taken when onCreate runs rather than at
        // any later login.
        mLoginTime = System.currentTimeMillis();
        initJpush();
        initLoadImage();
        initHuanxin();
	}

	public static BaseApplication getInstance() {
		return instance;
	}
	
	/** 极光推送 */
    private void initJpush(){
    	if(BuildConfig.DEBUG){
    		JPushInterface.setDebugMode(true); 	// 设置开启日志,发布时请关闭日志
    	}
        JPushInterface.init(this);            	// 初始化 JPush
    }
    
    /** 初始化图片加载库 */
    private void initLoadImage(){
    	// Uses three loader threads at priority NORM_PRIORITY - 2 (which is 3) and a 2000000-byte
    	// memory cache. Each image is cached in memory at only one size, and disk cache files are
    	// named by MD5 hashes.
    	ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
        		.threadPoolSize(3)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .memoryCacheSize(2000000)
                .denyCacheImageMultipleSizesInMemory()
                .discCacheFileNameGenerator(new Md5FileNameGenerator())
                .build();
    	
    	// ImageLoader is a singleton and must receive this configuration before any display call
    	// elsewhere.
    	ImageLoader.getInstance().init(config);
    }
    
    /** 初始化环信库 */
    private void initHuanxin(){
		EMChat.getInstance().init(applicationContext);
		
		if (BuildConfig.DEBUG) {
			EMChat.getInstance().setDebugMode(true); // 在做打包混淆时，要关闭debug模式，避免消耗不必要的资源
		}
		 
		EMChatOptions mEmChatOptions = EMChatManager.getInstance().getChatOptions();
		mEmChatOptions.setAcceptInvitationAlways(true);						// 自动接受好友邀请
		mEmChatOptions.setOnNotificationClickListener(new OnNotificationClickListener() {
			
			public Intent onNotificationClick(EMMessage message) {
				// Group and other chat types keep this null, so no intent is built for them.
				Intent intent = null;
				
				ChatType chatType = message.getChatType();
				
				if (chatType == ChatType.Chat) { 										// 单聊信息
					intent = ChatMainActivity.skipChatMain(applicationContext, message.getFrom(), 1);
				}
				
				return intent;
			}
		});
    }
}
