/*
 * Serves as a LinearLayout base for screens tied to an Activity. It is built either from a layout
 * resource or from a ready child view. Both constructors tag the view, fill in its content and
 * then call initialComponent. Window attach calls setFocus and then visibleWindow, and detach
 * calls invisibleWindow. Those hooks, init, onTitleClick and both HTTP callbacks are empty here,
 * for subclasses to override.
 */
package com.dormelia.android;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.dormelia.android.ui.common.HttpCallBackToView;

import java.util.ArrayList;

public class BaseView extends LinearLayout implements HttpCallBackToView 
{

	/**
	 * Shared sentinel set as the tag of every instance, so code can spot a BaseView by comparing
	 * getTag() with TAG.
	 */
	public static final Object TAG = new Object();
	
	protected Activity vActivity;

	public LayoutInflater vInflater;
	
	/**
	 * Replaces the activity that later attach and detach hooks receive.
	 */
	public void setActivity(BaseActivity activity)
	{
		vActivity = activity;
	}
	
	public BaseView(Activity context, int layoutResID) 
	{
		super(context);

		this.setTag(TAG);
		
		vActivity = context;
		vInflater = LayoutInflater.from(context);
		View view = vInflater.inflate(layoutResID, null);
		
		// A LinearLayout root is flattened: its orientation, background and children move into
		// this view, so no extra nesting level is added. The root's padding and layout params are
		// not copied.
		if(view instanceof LinearLayout)
		{
			LinearLayout vLayout = (LinearLayout)view;
			
			this.setOrientation(vLayout.getOrientation());
			this.setBackgroundDrawable(vLayout.getBackground());
			
			// Children are collected first and detached by removeAllViews before addView, because
			// adding a view that still has a parent throws IllegalStateException.
			ArrayList<View> children = new ArrayList<View>();
			
			for (int i = 0; i < vLayout.getChildCount(); i++) 
			{
				children.add(vLayout.getChildAt(i));
			}
			
			vLayout.removeAllViews();
			
			for (int i = 0; i < children.size(); i++) 
			{
				addView(children.get(i));
			}
		}else
		{
			// Any other root type is inflated again from the resource and added to fill this view.
			addView(vInflater.inflate(layoutResID, null), new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		}

		// This runs inside the constructor, before any subclass field initializers, so overrides
		// must not rely on subclass fields being set.
		initialComponent(context);
	}

	public BaseView(BaseActivity context, View child) 
	{
		super(context);
		this.setTag(TAG);
		vActivity = context;
		vInflater = LayoutInflater.from(context);
		addView(child, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		initialComponent(context);
	}
	
	public void init(){
		
	}
	
	protected void onAttachedToWindow() 
	{
		
		super.onAttachedToWindow();
		
		setFocus(vActivity);
		
		visibleWindow(vActivity);
	}
	
	/**
	 * 
	 * when the window is visible is called
	 */
	protected void visibleWindow(Activity context) {
		
	}
	/**
	 * 
	 * when the window is invisible is called
	 */
	protected void invisibleWindow(Activity context){
		
	}
	
	@Override
	protected void onDetachedFromWindow() 
	{
		super.onDetachedFromWindow();
		invisibleWindow(vActivity);
	}
	
	/**
	 * init components which is in view
	 */
	protected void initialComponent(Activity context) {

	}

	public Activity getActivity() {
		return vActivity;
	}

	protected void setFocus(Activity context)
	{
		
	}

	@Override
	public void onHttpSuccess(String content, long flag) {
		
	}

	@Override
	public void onHttpFail(int code, long flag) {
		
	}
	
	public void onTitleClick(){
		
	}
}
