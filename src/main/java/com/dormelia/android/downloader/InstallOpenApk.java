/*
 * Declares an empty public class with no fields or methods.
 */
package com.dormelia.android.downloader;

public class InstallOpenApk {
}
