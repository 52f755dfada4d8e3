package com.dormelia.android.http.upyun_api;

import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * @describe 又拍云表单API的policy和签名
 */
public class UpYunUtils {

	/**
	 * 生成policy：含bucket、过期时间和保存路径的JSON，base64编码
	 * 
	 * @param saveKey
	 *            保存路径
	 * @param expiration
	 *            过期时间（秒）
	 * @param bucket
	 * @return
	 * @throws UpYunException
	 */
	public static String makePolicy(String saveKey, long expiration,
			String bucket) throws UpYunException {
		// The JSON is sent as base64 on one line, because NO_WRAP keeps line breaks out of the
		// form field. The expiration value is put in as given, in seconds.
		try {
			JSONObject obj = new JSONObject();
			obj.put("bucket", bucket);
			obj.put("expiration", expiration);
			obj.put("save-key", saveKey);
			return Base64.encodeToString(obj.toString().getBytes("UTF-8"),
					Base64.NO_WRAP);
		} catch (JSONException e) {
			throw new UpYunException("policy: " + e.getMessage());
		} catch (UnsupportedEncodingException e) {
			throw new UpYunException("policy: " + e.getMessage());
		}
	}

	/**
	 * 签名：md5的十六进制
	 * 
	 * @param source
	 *            policy + "&" + 表单密钥
	 * @return
	 */
	public static String signature(String source) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] digest = md.digest(source.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Masking with 0xff keeps negative bytes from sign-extending, and %02x pads each
				// byte to two digits, so the 16-byte MD5 always gives 32 hex characters.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			// MD5 and UTF-8 must be present on every Java platform, so these branches are not
			// expected to run.
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
