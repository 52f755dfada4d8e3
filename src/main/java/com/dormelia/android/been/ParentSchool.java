/*
 * Pairs a parent title with the list of schools under it.
 */
package com.dormelia.android.been;

import java.util.ArrayList;

public class ParentSchool {
	public String parentName;				// 父标题
	
	public ArrayList<School> schools;		// 子对象
}
