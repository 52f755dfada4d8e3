package com.dormelia.android.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.Iterator;
import java.util.List;

public class NativeLibUtil {

    /**
     * Scans every installed package for this app's own package name. Returns null if it is not
     * found.
     */
    @SuppressWarnings("unused")
    public PackageInfo getPackageSign(Context context) {
        List<PackageInfo> apps = context.getPackageManager()
                .getInstalledPackages(PackageManager.GET_SIGNATURES);
        Iterator<PackageInfo> iter = apps.iterator();
        while (iter.hasNext()) {
            PackageInfo packageinfo = iter.next();
            if (packageinfo.packageName.equals("com.dormelia.android"))
                return packageinfo;
        }
        return null;
    }

    // 获取本应用的签名信息，并调用JNI方法进行签名计算
    public String cbb(Context mContext, String time,
                                    String key) {
        PackageInfo info = getPackageSign(mContext);
        String signatureNative = aaa(info, time, key);
        return signatureNative;
    }

    public native String aaa(PackageInfo inf, String time, String key);

    public native String bbb(String key);

    // Load library
    static {
        System.loadLibrary("dormelia");
    }
}
