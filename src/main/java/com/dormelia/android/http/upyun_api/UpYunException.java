package com.dormelia.android.http.upyun_api;

/**
 * @describe 又拍云表单上传失败
 */
public class UpYunException extends Exception {
	private static final long serialVersionUID = 1L;

	/** 服务器返回的状态码，连接失败时为0 */
	public final int code;

	public UpYunException(int code, String message) {
		super(message);
		this.code = code;
	}
}
