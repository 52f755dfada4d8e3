// Stand-in for the Easemob SDK's com.easemob.EMCallBack (result of login and sendMessage).
package com.easemob;

/**
 * Answer of an asynchronous IM call; called from the client's background thread, not the main
 * thread.
 */
public interface EMCallBack {
	void onSuccess();

	void onError(int code, String message);

	void onProgress(int progress, String status);
}
