/*
 * Compile-time debug switch and version code string for the app.
 */
package com.dormelia.android;

public class Config{
	public final static boolean DEBUG = true;  // 设置调试模式
	
	public static final String version_code = "211";
}
