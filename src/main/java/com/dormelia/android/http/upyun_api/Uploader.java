package com.dormelia.android.http.upyun_api;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * @describe 又拍云表单上传：multipart提交policy、signature和文件
 */
public class Uploader {
	/**
	 * The file bytes must not contain this sequence, or the server would end the part early.
	 */
	private static final String BOUNDARY = "----dormeliaUpYunBoundary";
	private static final String LINE_END = "\r\n";

	/**
	 * 上传文件
	 * 
	 * @param policy
	 * @param signature
	 * @param bucket
	 * @param filePath
	 *            本地文件路径
	 * @return 文件的url
	 * @throws UpYunException
	 */
	public static String upload(String policy, String signature,
			String bucket, String filePath) throws UpYunException {
		File file = new File(filePath);
		// Fails before any connection is opened if the path is not a regular file.
		if (!file.isFile()) {
			throw new UpYunException("file not found: " + filePath);
		}
		HttpURLConnection conn = null;
		try {
			// 表单地址，后接 "/" + bucket
			String host = System.getProperty("dormelia.upyun",
					"http://v0.api.upyun.com");
			conn = (HttpURLConnection) new URL(host + "/" + bucket)
					.openConnection();
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setUseCaches(false);
			conn.setConnectTimeout(20 * 1000);
			// The read timeout covers waiting for the reply after the whole body has been written.
			conn.setReadTimeout(60 * 1000);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type",
					"multipart/form-data; boundary=" + BOUNDARY);

			// The parts go in this order: policy, then signature, then the file as the last part.
			DataOutputStream out = new DataOutputStream(conn.getOutputStream());
			writeField(out, "policy", policy);
			writeField(out, "signature", signature);
			out.writeBytes("--" + BOUNDARY + LINE_END);
			out.writeBytes("Content-Disposition: form-data; name=\"file\"; filename=\""
					+ file.getName() + "\"" + LINE_END);
			out.writeBytes("Content-Type: application/octet-stream" + LINE_END
					+ LINE_END);
			InputStream in = new FileInputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int len;
				while ((len = in.read(buffer)) != -1) {
					out.write(buffer, 0, len);
				}
			} finally {
				in.close();
			}
			// The CRLF ends the file bytes, and the trailing "--" after the boundary ends the
			// whole multipart body.
			out.writeBytes(LINE_END + "--" + BOUNDARY + "--" + LINE_END);
			out.flush();
			out.close();

			// Error replies come on the error stream. read returns "" when there is none, and that
			// empty body then fails JSON parsing.
			int code = conn.getResponseCode();
			String body = read(code < 400 ? conn.getInputStream() : conn
					.getErrorStream());
			JSONObject json = new JSONObject(body);
			if (code != HttpURLConnection.HTTP_OK) {
				// Uses the service's message, or the raw body when the reply has none.
				throw new UpYunException(json.optString("message", body));
			}
			// An OK reply with no url gives an empty string, not null.
			return json.optString("url");
		} catch (IOException e) {
			throw new UpYunException(e.getMessage());
		} catch (JSONException e) {
			throw new UpYunException(e.getMessage());
		} finally {
			if (conn != null) {
				// Runs on success and on failure, so the connection is always released.
				conn.disconnect();
			}
		}
	}

	private static void writeField(DataOutputStream out, String name,
			String value) throws IOException {
		out.writeBytes("--" + BOUNDARY + LINE_END);
		out.writeBytes("Content-Disposition: form-data; name=\"" + name + "\""
				+ LINE_END + LINE_END);
		// The value is written as UTF-8 bytes, because writeBytes keeps only the low byte of each
		// char.
		out.write(value.getBytes("UTF-8"));
		out.writeBytes(LINE_END);
	}

	private static String read(InputStream in) throws IOException {
		if (in == null) {
			return "";
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1) {
				bos.write(buffer, 0, len);
			}
		} finally {
			in.close();
		}
		return bos.toString("UTF-8");
	}
}
