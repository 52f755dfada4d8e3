package com.dormelia.android.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.dormelia.android.database.SharedPreferenceUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Process-wide singleton with a lazily filled cache of device values. The Context passed to the
 * first getInstance call is the one kept for every later caller.
 */
public class AndroidUtil {

	private static final String TAG = "AndroidUtil";
	private TelephonyManager telephonyManager;
	private Context context;
	static AndroidUtil phoneinfo;
	/**
	 * Cache for getModel, getFramework, getIMSI and isChinaCarrier, so each value is read from the
	 * system once per process.
	 */
	private Map<String, Object> infoMap;

	private static final String UDID_PATH = Environment
			.getExternalStorageDirectory().getPath() + "/data/.pushtalk_udid";
	private static final String UDID_PREF_KEY = "pushtalk_udid";

	private AndroidUtil(Context context) {
		telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		this.context = context;
		infoMap = new HashMap<String, Object>();
	}

	/**
	 * Not synchronized, so two threads calling this at the same time can each build an instance.
	 * Only the last one assigned stays in phoneinfo.
	 */
	public static AndroidUtil getInstance(Context context) {
		if (phoneinfo == null) {
			phoneinfo = new AndroidUtil(context);
		}
		return phoneinfo;
	}

	/**
	 * Reads the first line of the wlan0 address file through a shell process. Returns null if the
	 * process cannot start or prints nothing.
	 */
	public String macAddress() {
		String Mac = null;
		Process pp = null;
		InputStreamReader ir = null;
		LineNumberReader input = null;
		String str = "";
		try {
			pp = Runtime.getRuntime().exec("cat /sys/class/net/wlan0/address ");
			ir = new InputStreamReader(pp.getInputStream());
			input = new LineNumberReader(ir);
			// The loop ends after the first non-null line or at end of stream, so at most one line
			// is used.
			while (true) {
				if (str == null)
					break;
				str = input.readLine();
				if (str != null) {
					Mac = str.trim();
					break;
				}
			}

		} catch (IOException ex) {
			ex.printStackTrace();
		} finally {
			// also closes the process's streams
			if (pp != null) {
				pp.destroy();
			}
		}
		return Mac;
	}

	/**
	 * 得到手机的model
	 */
	public String getModel() {
		String model;
		if (infoMap.containsKey("get_model")) {
			model = (String) infoMap.get("get_model");
		} else {
			model = android.os.Build.MODEL;
			infoMap.put("get_model", model);
		}
		return model;
	}

	/**
	 * Returns Build.VERSION.SDK, the API level as a string, and caches it under "get_fire_wall".
	 */
	public String getFramework() {

		String sdkVersion;
		if (infoMap.containsKey("get_fire_wall")) {
			sdkVersion = (String) infoMap.get("get_fire_wall");
		} else {
			sdkVersion = android.os.Build.VERSION.SDK;
			infoMap.put("get_fire_wall", sdkVersion);
		}
		return sdkVersion;
	}

	/**
	 * 得到手机或的手机号码
	 */
	public String getPhoneNum() {
		String PhoneNum = telephonyManager.getLine1Number();
		return PhoneNum;

	}

	/**
	 * 得到本地语言
	 */
	public String getLanguage() {
		String language = Locale.getDefault().getLanguage();
		return language;

	}

	/**
	 * 返回手机设置中的国家代码
	 */
	public String getSettingLang() {
		return context.getResources().getConfiguration().locale.getCountry();
	}

	/**
	 * 得到用户选择的国家
	 */
	public String getCountry() {
		String country = Locale.getDefault().getCountry();
		return country;

	}

	/**
	 * 得到网络接入类型
	 */
	public String getNetType() {
		String result = "";

		try {

			ConnectivityManager CManager = (ConnectivityManager) context
					.getSystemService(context.CONNECTIVITY_SERVICE);
			String type = CManager.getActiveNetworkInfo().getTypeName();

			if (type != null && type.equalsIgnoreCase("wifi")) {

				result = type;
			} else {

				CManager = (ConnectivityManager) context
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo mobNetInfo = CManager
						.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				result = mobNetInfo.getExtraInfo();

			}
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * 返回手机的系统版本 Android 1.5 Android 1.6 Android 2.0 Android 2.1 Android 2.2 Android
	 * 2.3 Android 3.0 Android 3.1 Android 3.2 Android 4.0 Android 4.1 等等
	 */
	public String getOSVersion() {
		return android.os.Build.VERSION.RELEASE;
	}

	/**
	 * 得到手机制造商
	 */
	public String phoneManufacturer() {
		return android.os.Build.MANUFACTURER;
	}

	/**
	 * 得到运营商名字
	 */
	public String phoneCarrierName() {
		return telephonyManager.getNetworkOperatorName();
	}

	/**
	 * 得到运营商所在国家
	 */
	public String phoneCarrierCountryIso() {
		return telephonyManager.getNetworkCountryIso();
	}

	/**
	 * 得到运营商
	 */
	public String phoneOperator() {
		return telephonyManager.getNetworkOperator();
	}

	/**
	 * Maps the subscriber id prefix to a carrier label. An unknown prefix or a null id caches "",
	 * and that "" is then returned on every later call.
	 */
	public String getIMSI() {
		String result = "";
		if (infoMap.containsKey("imsi")) {
			result = (String) infoMap.get("imsi");
		} else {
			String IMSI = telephonyManager.getSubscriberId();
			if (IMSI != null) {
				if (IMSI.startsWith("46000") || IMSI.startsWith("46002")) {
					result = "中国移动";
				} else if (IMSI.startsWith("46001")) {
					result = "中国联通";
				} else if (IMSI.startsWith("46003")) {
					result = "中国电信";
				}
			}
			infoMap.put("imsi", result);
		}
		return result;
	}

	/**
	 * With a SIM, the decision rests on the "460" prefix of the subscriber id. Without a SIM, it
	 * falls back to the default locale country "cn". The first result is cached for the life of
	 * the process.
	 */
	public boolean isChinaCarrier() {
		boolean isChinaContry = false;
		if (infoMap.containsKey("is_china_carrier")) {
			isChinaContry = (Boolean) infoMap.get("is_china_carrier");
		} else {
			String IMSI = telephonyManager.getSubscriberId();
			if (IMSI != null) {
				if (IMSI.startsWith("460")) {
					isChinaContry = true;
				}
			} else {
				if (getCountry().toLowerCase().equals("cn")) {
					isChinaContry = true;
				}
			}
			infoMap.put("is_china_carrier", isChinaContry);
		}
		return isChinaContry;
	}

	@SuppressWarnings("unused")
	public PackageInfo getPackageSign(Context context) {
		List<PackageInfo> apps = context.getPackageManager()
				.getInstalledPackages(PackageManager.GET_SIGNATURES);
		Iterator<PackageInfo> iter = apps.iterator();
		while (iter.hasNext()) {
			PackageInfo packageinfo = iter.next();
			if (packageinfo.packageName.equals("net.iaround"))
				return packageinfo;
		}

		return null;

	}

	/**
	 * Same wlan0 read as macAddress, and it returns the MAC rather than any SIM or device id.
	 */
	public String getIMMI() {
		String Mac = null;
		Process pp = null;
		InputStreamReader ir = null;
		LineNumberReader input = null;
		String str = "";
		try {
			pp = Runtime.getRuntime().exec("cat /sys/class/net/wlan0/address ");
			ir = new InputStreamReader(pp.getInputStream());
			input = new LineNumberReader(ir);
			while (true) {
				if (str == null)
					break;
				str = input.readLine();
				if (str != null) {
					Mac = str.trim();
					break;
				}
			}

		} catch (IOException ex) {
			ex.printStackTrace();
		} finally {
			// also closes the process's streams
			if (pp != null) {
				pp.destroy();
			}
		}
		return Mac;

	}

	/**
	 * 得到手机联系人
	 * 
	 * @param mContext
	 * @return
	 */
	public static String getPhoneContracts(Context mContext) {
		String check_code = SharedPreferenceUtil.getInstance(mContext)
				.getString("contact_check_code");
		String region_code = SharedPreferenceUtil.getInstance(mContext)
				.getString("user_region_code");
		long lastTime = SharedPreferenceUtil.getInstance(mContext).getLong(
				"update_contact_last");
		// 1000*60*60*24 = 86,400,000 ms, which is one day. A missing timestamp is taken as an old
		// value, so the first run always scans.
		if (lastTime + 1000 * 60 * 60 * 24 <= System.currentTimeMillis()) {
			ArrayList<String> list = new ArrayList<String>();
			Cursor phoneCursor = null;
			try {
				ContentResolver resolver = mContext.getContentResolver();
				phoneCursor = resolver.query(Phone.CONTENT_URI, null, null,
						null, null);
			} catch (Throwable e) {
				e.printStackTrace();
			}
			if (phoneCursor != null) {
				while (phoneCursor.moveToNext()) {
					String phoneNumber = phoneCursor.getString(phoneCursor
							.getColumnIndex(Phone.NUMBER));
					if (!TextUtils.isEmpty(phoneNumber)) {
						// Spaces are removed before the length check, so "138 0000 0000" counts as
						// 11 characters.
						phoneNumber = phoneNumber.replaceAll(" ", "");
						// The duplicate check runs on the number as it is stored, with the region
						// prefix.
						if (phoneNumber.length() > 7
								&& phoneNumber.length() < 20) {
							if (!phoneNumber.startsWith("+"))
								phoneNumber = region_code + phoneNumber;
							if (!list.contains(phoneNumber))
								list.add(phoneNumber);
						}
					}
				}
				phoneCursor.close();
			}
			Cursor simCursor = null;
			try {
				ContentResolver resolver = mContext.getContentResolver();
				// The second pass reads numbers stored on the SIM. Here the minimum length is 9
				// rather than 8.
				Uri uri = Uri.parse("content://icc/adn");
				simCursor = resolver.query(uri, null, null, null, null);
			} catch (Throwable e) {
				e.printStackTrace();
			}
			if (simCursor != null) {
				while (simCursor.moveToNext()) {
					String phoneNumber = simCursor.getString(simCursor
							.getColumnIndex("number"));
					if (!TextUtils.isEmpty(phoneNumber)) {
						phoneNumber = phoneNumber.replaceAll(" ", "");
						if (phoneNumber.length() > 8
								&& phoneNumber.length() < 20) {
							if (!phoneNumber.startsWith("+"))
								phoneNumber = region_code + phoneNumber;
							if (!list.contains(phoneNumber))
								list.add(phoneNumber);
						}
					}
				}
				simCursor.close();
			}
			String strContact = "";
			for (int i = 0; i < list.size(); i++) {
				if (i == 0) {
					strContact = list.get(i);
				} else {
					strContact = strContact + "," + list.get(i);
				}
			}
			// The timestamp and checksum are saved only when the list is non-empty and its md5
			// differs from the last one. An unchanged or empty list is therefore scanned again on
			// the next call.
			if (!CommonUtil.isNull(strContact)
					&& !check_code.equals(CryptoUtil.md5(strContact))) {
				SharedPreferenceUtil.getInstance(mContext).putLong(
						"update_contact_last",
						System.currentTimeMillis());
				SharedPreferenceUtil.getInstance(mContext).putString(
						"contact_check_code",
						CryptoUtil.md5(strContact));
				return strContact;
			}
		}
		return "";

	}

	// 部分设备返回的无效IMEI
	private final static List<String> INVALID_IMEIs = new ArrayList<String>();
	static {
		INVALID_IMEIs.add("358673013795895");
		INVALID_IMEIs.add("004999010640000");
		INVALID_IMEIs.add("00000000000000");
		INVALID_IMEIs.add("000000000000000");
	}

	// 部分设备上重复出现的无效ANDROID_ID
	private final static String INVALID_ANDROIDID = "9774d56d682e549c";

	/**
	 * A valid IMEI must be non-empty, at least 10 characters long, and not one of the known shared
	 * values.
	 */
	public static boolean isValidImei(String imei) {
		return !StringUtils.isEmpty(imei) && imei.length() >= 10
				&& !INVALID_IMEIs.contains(imei);
	}

	/**
	 * Fallback order is device id, then ANDROID_ID, then an md5 of the wifi MAC combined with
	 * build fields, then a UUID persisted by getSavedUuid. Each step runs only if the one before
	 * it yields nothing usable.
	 */
	public String getUdid(Context context) {
		TelephonyManager manager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String udid = manager.getDeviceId();
		if (!isValidImei(udid)) {
			udid = Settings.Secure.getString(context.getContentResolver(),
					Settings.Secure.ANDROID_ID);
			if (StringUtils.isEmpty(udid)
					|| INVALID_ANDROIDID.equals(udid.toLowerCase())) {
				udid = AndroidUtil.getWifiMacAddress(context);
				if (!StringUtils.isEmpty(udid)) {
					// Build fields are appended to the MAC before hashing, so the result is tied
					// to both the hardware address and the build.
					StringBuilder builder = new StringBuilder();
					builder.append(udid).append(Build.MODEL)
							.append(Build.MANUFACTURER).append(Build.ID)
							.append(Build.DEVICE);
					udid = CryptoUtil.md5(builder.toString());
				} else {
					udid = getSavedUuid();
				}
			}
		}
		return udid;
	}

	/**
	 * Looks in preferences first, then in the external storage file. If the file has a first line,
	 * that line is copied back into preferences.
	 */
	private String getSavedUuid() {
		String saved = null;
		saved = SharedPreferenceUtil.getInstance(context).getString(
				UDID_PREF_KEY);
		if (saved == null) {
			File sdcardFile = new File(UDID_PATH);
			if (sdcardFile.exists()) {
				List<String> lines = null;
				try {
					lines = FileUtil.readLines(new FileInputStream(sdcardFile));
					if (lines.size() > 0) {
						saved = lines.get(0);
						SharedPreferenceUtil.getInstance(context).putString(
								UDID_PREF_KEY, saved);
						LogUtil.i(TAG, "Got sdcard file saved udid - " + saved);
						return saved;
					}
				} catch (FileNotFoundException e) {
				}
			}
			// A new id is an md5 of a name UUID built from the current millisecond time. It is
			// stored in preferences before the file write is tried, so a failed write still leaves
			// a stable id for this install.
			saved = CryptoUtil.md5(UUID.nameUUIDFromBytes(
					("" + System.currentTimeMillis()).getBytes()).toString());
			SharedPreferenceUtil.getInstance(context).putString(UDID_PREF_KEY,
					saved);
			try {
				// If the file cannot be created, the id returned here lives only in preferences.
				sdcardFile.createNewFile();
			} catch (IOException e) {
				LogUtil.e(TAG, "Create file in sdcard error");
				return saved;
			}
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(sdcardFile);
				fos.write(saved.getBytes());
				fos.flush();
				LogUtil.i(TAG, "Saved udid into file");
			} catch (IOException e) {
				LogUtil.e(TAG, "write file error");
			} finally {
				try {
					if (fos != null) {
						fos.close();
					}
				} catch (IOException e) {
				}
			}
		}
		return saved;
	}

	/**
	 * Returns null, never "", when the MAC is empty or the wifi service throws.
	 */
	public static String getWifiMacAddress(Context context) {
		try {
			WifiManager wifimanager = (WifiManager) context
					.getSystemService(Context.WIFI_SERVICE);
			String mac = wifimanager.getConnectionInfo()
					.getMacAddress();
			if (StringUtils.isEmpty(mac)) {
				return null;
			}
			return mac;
		} catch (Exception e) {
			LogUtil.d(TAG, "Get wifi mac address error");
		}
		return null;
	}

	/**
	 * Only GPRS and EDGE count as 2G here.
	 */
	public static boolean is2gNetwork(Context context) {
		TelephonyManager telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		int networkType = telephonyManager.getNetworkType();
		return networkType == TelephonyManager.NETWORK_TYPE_GPRS
				|| networkType == TelephonyManager.NETWORK_TYPE_EDGE;
	}

	public static int getCurrentSdkVersion() {
		return Build.VERSION.SDK_INT;
	}

	public static String getImei(Context context) {
		TelephonyManager manager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		return manager.getDeviceId();
	}

	public static String getImsi(Context context) {
		TelephonyManager manager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		return manager.getSubscriberId();
	}

	public static String getSimSerialNumber(Context context) {
		TelephonyManager manager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		return manager.getSimSerialNumber();
	}

	public static String getAppInfo(Context context) {
		String appInfo = "";
		try {
			PackageManager pm = context.getPackageManager();
			List<PackageInfo> packs = pm.getInstalledPackages(0);
			for (PackageInfo p : packs) {
				if ((p.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
					String packageName = p.applicationInfo.packageName;
					String appName = p.applicationInfo.loadLabel(pm)
							.toString();
					appInfo += packageName + ";" + appName + "@";
				}
			}
		} catch (Exception e) {
		}
		return appInfo;
	}

	/**
	 * Expects the cursor to already be on a contacts row. Returns {display name, number}, with ""
	 * as the number if the contact has none.
	 */
	public static String[] getContactPhone(Context context, Cursor cursor) {

		int phoneColumn = cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER);

		int hasPhoneNumber = cursor.getInt(phoneColumn);

		int nameFieldColumnIndex = cursor
				.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
		String name = cursor.getString(nameFieldColumnIndex);

		// 获得联系人的ID号

		String phoneResult = "";
		if (hasPhoneNumber > 0) {// 获得联系人的电话号码的cursor;
			int idColumn = cursor.getColumnIndex(ContactsContract.Contacts._ID);
			String contactId = cursor.getString(idColumn);
			// The contact id is joined directly into the selection string.
			Cursor phones = context.getContentResolver().query(
					Phone.CONTENT_URI,
					null,
					ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = "
							+ contactId, null, null);
			// Only the first phone row is read. Whether it is mobile or another type, a non-empty
			// number becomes the result.
			if (phones != null && phones.moveToFirst()) {
				if (!phones.isAfterLast()) {

					int index = phones
							.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
					int typeindex = phones
							.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE);
					int phone_type = phones.getInt(typeindex);
					String phoneNumber = phones.getString(index);
					if (phone_type == ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE) {
						phoneResult = phoneNumber;
					} else {
						if (!CommonUtil.isNull(phoneNumber)
								&& CommonUtil.isNull(phoneResult))
							phoneResult = phoneNumber;
					}

				}

			}
			if (phones != null) {
				phones.close();
			}
		}
		String[] s = { name, phoneResult };
		return s;
	}
}
