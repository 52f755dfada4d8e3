/*
 * Sends one form-encoded POST over the connection set up by HttpUtils and returns the response
 * body as a single string. It returns an empty string when there is no connection, when the status
 * is not 200, or when an error occurs. Errors are only logged.
 */
package com.dormelia.android.http;

import android.content.Context;

import com.dormelia.android.util.LogUtil;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;

/**
 * @describe postMethod网络请求
 */
class PostHttp extends HttpUtils {
	private final String TAG = PostHttp.class.getName();
	private String url;
	private long flag;

	public PostHttp(Context context, String url, long flag) throws Exception {
		super(context, url);
		this.url = url;
		// Timeouts are in milliseconds: 20 s to connect and 50 s to read.
		this.connectTimeout = 20 * 1000;
		this.readTimeout = 50 * 1000;
		this.flag = flag;
	}

	public String post(String params) {
		StringBuilder result = new StringBuilder();
		DataOutputStream out = null;
		BufferedReader reader = null;
		try {
			if (this.connection != null) {
				// 只记录地址，参数中含有session和签名
				LogUtil.i(this.url);
				// 设置是否向HttpURLConnection输出
				this.connection.setDoOutput(true);
				// 设置是否从httpUrlConnection读入
				this.connection.setDoInput(true);
				// 设置字符编码连接参数
				this.connection.setRequestProperty("Charset", "UTF-8");
				// 不使用缓存
				this.connection.setUseCaches(false);
				// 设置该HttpURLConnection实例是否自动执行重定向
				this.connection.setInstanceFollowRedirects(true);
				// 设置请求方式
				this.connection.setRequestMethod("POST");
				// 设置Content-Type
				this.connection.setRequestProperty("Content-Type",
						"application/x-www-form-urlencoded");
				this.connection.setConnectTimeout(this.connectTimeout);
				this.connection.setReadTimeout(this.readTimeout);
				this.connection.connect();
				// 获取输出流
				out = new DataOutputStream(this.connection.getOutputStream());
				// The body is written as UTF-8, matching the UTF-8 URL encoding done in
				// HttpManage.
				out.write(params.getBytes("UTF-8"));
				out.flush();

				// Any other status skips reading and leaves the result empty, which HttpManage
				// reports as failure 100.
				if (this.connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
					// 定义BufferedReader输入流来读取URL的响应
					InputStream is = null;
					InputStreamReader isr = null;
					try {
						is = this.connection.getInputStream();
						isr = new InputStreamReader(is);
						reader = new BufferedReader(isr);
						String line;
						while ((line = reader.readLine()) != null) {
							// readLine drops line breaks, so a multi-line body comes back joined
							// into one line.
							result.append(line);
						}
					} catch (Exception e) {
						LogUtil.i(TAG, e.getMessage());
					} finally {
						if (isr != null) {
							isr.close();
						}
						if (is != null) {
							is.close();
						}
					}
				}
			}
		} catch (Exception e) {
			LogUtil.i(TAG, e.getMessage());
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					LogUtil.i(TAG, e.getMessage());
				}
			}

			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					LogUtil.i(TAG, e.getMessage());
				}

			}
			// Closes through HttpUtils on every path, including when no connection was made.
			this.close();
		}
		LogUtil.i("result:" + result.toString());
		return result.toString();
	}

	@Override
	public void close() {
		super.close();
	}

}
