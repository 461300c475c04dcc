/*
 * A TextView that always reports itself as focused, so focus-dependent TextView behaviour such as
 * marquee scrolling keeps running even when another view holds focus.
 */
package com.dorbevan.carrobot.ui.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 跑马灯TextView
 */
public class AlwaysMarqueeTextView extends TextView { 
    public AlwaysMarqueeTextView(Context context){ 
        super(context); 
    } 
    public AlwaysMarqueeTextView(Context context, AttributeSet attrs){ 
        super(context, attrs); 
    } 
    public AlwaysMarqueeTextView(Context context, AttributeSet attrs, int defStyle){ 
        super(context, attrs, defStyle);     
    } 
    
    /**
     * Returning true unconditionally makes TextView treat this view as focused at all times.
     */
    @Override 
    public boolean isFocused() { 
        return true; 
    } 
}
