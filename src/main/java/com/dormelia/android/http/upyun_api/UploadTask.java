/*
 * Uploads one local image file in the background to an UpYun bucket by signed form upload, then
 * hands the outcome to a listener on the UI thread. doInBackground builds a dated save path with
 * getFileName, builds a policy around it that expires EXPIRATION seconds from now, signs it, and
 * passes policy, signature and file to Uploader. onPostExecute then passes the returned string to
 * the listener, or an empty string when nothing came back.
 */
package com.dormelia.android.http.upyun_api;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;

import com.dormelia.android.Common;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

@SuppressLint("SimpleDateFormat")
public class UploadTask extends AsyncTask<Void, Void, String> {

	private static final String BUCKET = "dormelia";
	private static final String API_KEY = "YOUR_UPYUN_FORM_API_KEY";
	/**
	 * Seconds the policy stays valid, counted from each upload.
	 */
	private static final long EXPIRATION = 50000;// 过期时间
	
	private OnUploadPictureListener listener;
	private String file = "";
	private Context mContext;

	public UploadTask(Context mContext, String file,OnUploadPictureListener listener) {
		this.file = file;
		this.listener = listener;
		this.mContext = mContext;
	}

	@Override
	protected String doInBackground(Void... params) {
		String result = null;
		try {
			String SAVE_KEY = getFileName();
			// The expiry is an absolute Unix time in seconds, for example 1,700,000,000 plus
			// 50,000 gives 1,700,050,000, about 13.9 hours later.
			String policy = UpYunUtils.makePolicy(SAVE_KEY, (System.currentTimeMillis() / 1000) + EXPIRATION, BUCKET);// 根据各项参数生成policy
			// The signed text is the policy, then "&", then the form key, in that order.
			String signature = UpYunUtils.signature(policy+"&"+API_KEY);// 根据表单密钥，表单policy生成签名 
			result = Uploader.upload(policy, signature, BUCKET, file); // 表单上传 
		} catch (UpYunException e) {
			// Only UpYunException is caught here, and it leaves result null.
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 生成上传路径：/background/年/月/日/uid_时间戳.jpg
	 * @return
	 */
	private String getFileName() {
		Date date = new Date(System.currentTimeMillis());
		String s = File.separator;
		SimpleDateFormat year_format = new SimpleDateFormat("yyyy");
		SimpleDateFormat month_format = new SimpleDateFormat("MM");
		SimpleDateFormat day_format = new SimpleDateFormat("dd");

		String dir = s + "background" + s + year_format.format(date) + s
				+ month_format.format(date) + s + day_format.format(date) + s;
		// The millisecond suffix keeps two uploads by the same user apart unless they start in the
		// same millisecond; on Android File.separator is "/".
		return dir + Common.getInstance().getUid(mContext) + "_" + System.currentTimeMillis() + ".jpg";
	}
	
	@Override
    protected void onPostExecute(String result) {
		super.onPostExecute(result);
		// A null result comes from a caught exception or from Uploader returning null; either way
		// the listener receives "", so it never sees null and must itself be non-null.
		if(result != null){
			listener.onUpload(result);
		}else{
			listener.onUpload("");
		}
	}
	
	public interface OnUploadPictureListener{
		public void onUpload(String url);
	}
}
