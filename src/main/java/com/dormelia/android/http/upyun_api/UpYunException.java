package com.dormelia.android.http.upyun_api;

/**
 * @describe 又拍云表单上传失败
 */
public class UpYunException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * Used for local failures and for errors the upload service returns in its reply.
	 */
	public UpYunException(String message) {
		super(message);
	}
}
