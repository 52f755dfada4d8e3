package com.dormelia.android.sliding;

import android.view.View;
import android.view.ViewGroup;

/**
 * The contract an activity keeps to host a SlidingMenu behind its content view.
 */
public interface SlidingActivityBase {

    /**
     * Takes a layout resource id instead of a View built by the caller.
     */
    public void setBehindContentView(int layoutResId);

    /**
     * To provide the same behavior as the native activity.
     * @param view The behind view
     * @param params Layout parameters for the view
     */
    public void setBehindContentView(View view, ViewGroup.LayoutParams params);

    /**
     * To provide the same behavior as the native activity.
     * @param view The behind view
     */
    public void setBehindContentView(View view);
    
    /**
     * Returns the SlidingMenu
     * @return The SlidingMenu
     */
    public SlidingMenu getSlidingMenu();

    /**
     * Slide the menu in or off the screen
     */
    public void toggle();

    /**
     * Shows the content
     */
    public void showContent();

    /**
     * Shows the menu, or secondary menu (if exists)
     */
    public void showMenu();

    /**
     * Shows the secondary menu, or menu (if no secondary menu exists)
     */
    public void showSecondaryMenu();
    
    /**
     * Set whether or not the sliding action bar should be used
     * @param enabled
     */
    public void setSlidingActionBarEnabled(boolean enabled);
}
