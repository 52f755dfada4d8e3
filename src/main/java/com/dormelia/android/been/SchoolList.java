/*
 * Pairs a title string with a list of school entries.
 */
package com.dormelia.android.been;

import java.util.ArrayList;

public class SchoolList {
	public String title;								// 学校名称标题
	
	public ArrayList<School> schools;					// 学校名称集合
}
