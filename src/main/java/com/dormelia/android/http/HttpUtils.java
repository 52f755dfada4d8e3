package com.dormelia.android.http;

import android.content.Context;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * @describe http连接基类：构造时打开url的连接，子类设置超时并收发数据
 */
public class HttpUtils {
	protected HttpURLConnection connection;
	/** 连接超时（毫秒），子类在连接前设置 */
	protected int connectTimeout = 20 * 1000;
	/** 读取超时（毫秒），子类在连接前设置 */
	protected int readTimeout = 20 * 1000;

	/**
	 * The connection is only opened here, not yet connected, so timeouts and request settings must
	 * be applied before the first write or read.
	 */
	public HttpUtils(Context context, String url) throws IOException {
		this.connection = (HttpURLConnection) new URL(url).openConnection();
	}

	/**
	 * 断开连接
	 */
	public void close() {
		// Clears the field after disconnecting, so a second close does nothing.
		if (this.connection != null) {
			this.connection.disconnect();
			this.connection = null;
		}
	}
}
