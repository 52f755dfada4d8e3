/*
 * Holds a token string with the time it was saved, exposed through plain getters and setters.
 */
package com.easemob.chat;

class Token {
	long savedTime;
	String token;
	public long getSavedTime() {
		return savedTime;
	}
	public String getToken() {
		return token;
	}
	public void setSavedTime(long savedTime) {
		this.savedTime = savedTime;
	}
	public void setToken(String token) {
		this.token = token;
	}
	
}
