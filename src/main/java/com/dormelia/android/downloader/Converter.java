/*
 * Abstract hook that turns a downloaded InputStream into a task result of type T.
 */
package com.dormelia.android.downloader;

import java.io.InputStream;

public abstract class Converter<T> {

	public abstract T parse(InputStream inputStream);

}
