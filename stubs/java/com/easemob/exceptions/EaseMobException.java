// Stand-in for the Easemob SDK's com.easemob.exceptions.EaseMobException.
package com.easemob.exceptions;

/**
 * Checked error of the IM client, e.g. a missing message attribute.
 */
public class EaseMobException extends Exception {

	private static final long serialVersionUID = 1L;

	public EaseMobException(String message) {
		super(message);
	}
}
