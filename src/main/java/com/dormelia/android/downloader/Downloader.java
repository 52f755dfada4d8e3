/*
 * Abstract fetcher: download returns a body stream, from a start offset in the two-argument form;
 * the other methods report length, code and range support, and release resources.
 */
package com.dormelia.android.downloader;

import java.io.InputStream;

public abstract class Downloader {

	public abstract InputStream download(String requestPath,int range) ;
	public abstract InputStream download(String requestPath) ;

	public abstract boolean isSupportRange();
	public abstract int length();
	public abstract void relase();
	public abstract int code();
}
