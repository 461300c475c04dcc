/*
 * Shows a number followed by a unit in one TextView, with the number and the unit drawn in
 * separate text appearances via TextAppearanceSpan. The number style comes from the last
 * setTextAppearance call, or a default navigation style if none was made. The unit style comes
 * from setUnitStyleId or a default unit style. Each public setter builds the full string, places
 * spans by character offsets and calls setText, replacing what was shown. Style changes only
 * affect text set afterwards.
 */
package com.dorbevan.carrobot.ui.systembar;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import com.dorbevan.aibase.common.UnitConversionUtil;
import com.dorbevan.carrobot.R;

public class CarryUnitTextView extends TextView {
	
	private static final String className = CarryUnitTextView.class.getName();

	/**
	 * Zero means no style recorded yet, so the private getters fall back to their default styles.
	 */
	private int styleId = 0;
	private int unitStyleId = 0;

	public CarryUnitTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
	}

	@Override
	public void setTextAppearance(Context context, int resid) {
		super.setTextAppearance(context, resid);
		// Recorded so that spans built later use the same appearance as the view's own text.
		styleId = resid;
	}
	
	/**
	 * The Context argument is ignored. Only the id is stored, and it is used by the next setter
	 * call, not by text already shown.
	 */
	public void setUnitStyleId(Context context, int resid) {
		unitStyleId = resid;
	}
	
	private int getStyleId(){
		return  (styleId  == 0) ? R.style.NaviSpeedTextStyle : styleId;
	}
	
	/**
	 * The over-speed style is used only while styleId is 0. After any setTextAppearance call,
	 * positive counts look like normal numbers.
	 */
	private int getOverSpeedStyleId(){
		return  (styleId  == 0) ? R.style.NaviOverSpeedRedTextStyle : styleId;
	}
	
	private int getUnitStyleId(){
		return  (unitStyleId  == 0) ? R.style.NaviUnitTextStyle : unitStyleId;
	}
	
	/**
	 * value[0] is the integer part and value[1] the thousandths. The array needs at least two
	 * elements. For example, {2, 500} formats 2.5 and {0, 800} with "m" shows "800m".
	 */
	private void setValueWithUnit(int[] value, String unit ) {
		SpannableString spannableString;
		
		int intValue = value[0];
		int floatValue = value[1];
		if(intValue > 0){
			String formatStr;
			// Above 100 the fraction is dropped, so {123, 400} formats just 123.
			if(intValue > 100) {
				formatStr = UnitConversionUtil.format(intValue);
			} else {
				formatStr = UnitConversionUtil.format(intValue + floatValue / 1000f);
			}
			
			spannableString = new SpannableString(formatStr+ unit);
			// The number covers [0, len) and the unit covers [len, len+unit length).
			// EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge out of the span.
			spannableString.setSpan(new TextAppearanceSpan (getContext(), getStyleId()), 0,formatStr.length(), 
	                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			spannableString.setSpan(new TextAppearanceSpan (getContext(), getUnitStyleId()), formatStr.length(),formatStr.length()+unit.length(), 
	                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}else{
			// For a zero or negative integer part, value[1] is shown as plain integer digits with
			// no formatting.
			String formatStr = String.valueOf(floatValue);
			spannableString = new SpannableString(formatStr + unit);
			spannableString.setSpan(new TextAppearanceSpan (getContext(), getStyleId()), 0,formatStr.length(), 
	                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			spannableString.setSpan(new TextAppearanceSpan (getContext(), getUnitStyleId()), formatStr.length(),formatStr.length()+unit.length(), 
	                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		setText(spannableString);
	}
	
	public void setDistanceTextUnitEN(int[] value) {
		// Uses the same value[0] > 0 test as setValueWithUnit, so kilometres pair with the
		// formatted branch and metres with the raw-digit branch.
		setValueWithUnit(value, value[0] > 0 ? "km" : "m" );
	}
	
	public void setDistanceTextUnitCN(int[] value) {
		setValueWithUnit(value, value[0] > 0 ? "公里" : "米");
	}
	
	/**
	 * value holds hours, minutes and seconds, so it needs three elements. {2,30,5} gives
	 * "2小时30分钟", and {12,30,0} gives "12小时" because minutes are shown only below 10 hours. {3,0,0}
	 * gives "3小时", {0,45,0} gives "45分钟" and {0,0,20} gives "20秒". All zeros give empty text.
	 */
	public void setTimeText(int[] value){
		int hour = value[0];
		int min = value[1];
		int second = value[2];

		StringBuffer sb = new StringBuffer();
		int length1 = 0;
		int length2 = 0;
		if(hour > 0 && min > 0){
			sb.append(hour).append("小时");
			// length1 marks where the minutes begin, so the minute spans can be offset from it.
			length1 = sb.length();
			if(hour < 10){
				sb.append(min).append("分钟");	
				length2 = sb.length();	
			}
		}else{
			if(hour > 0){
				sb.append(hour).append("小时");
				length1 = sb.length();
				length2 = sb.length();
			}
			if(hour < 10 && min > 0){
				sb.append(min).append("分钟");	
				length2 = sb.length();		
			}
			if(hour == 0 && min == 0 && second > 0){
				sb.append(second).append("秒");
			}
		}
		// The span conditions below must mirror the append conditions above so every range stays
		// inside the built text.
		SpannableString spannableString = new SpannableString(sb.toString());
		if(hour > 0 && min > 0){
			spannableString.setSpan(new TextAppearanceSpan (getContext(), getStyleId()), 0,0 + String.valueOf(hour).length(), 
	                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			spannableString.setSpan(new TextAppearanceSpan (getContext(), getUnitStyleId()), 0 + String.valueOf(hour).length(),0 +String.valueOf(hour).length() + "小时".length(), 
	                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			if(hour < 10){
				spannableString.setSpan(new TextAppearanceSpan (getContext(), getStyleId()), length1, length1 + String.valueOf(min).length(), 
		                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				spannableString.setSpan(new TextAppearanceSpan (getContext(), getUnitStyleId()), length1+String.valueOf(min).length(),length1+String.valueOf(min).length() + "分钟".length(), 
		                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
	
		}else{
			if(hour > 0 ){
				spannableString.setSpan(new TextAppearanceSpan (getContext(), getStyleId()), 0,0 + String.valueOf(hour).length(), 
		                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				spannableString.setSpan(new TextAppearanceSpan (getContext(), getUnitStyleId()), 0 + String.valueOf(hour).length(),0 +String.valueOf(hour).length() + "小时".length(), 
		                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			if(hour < 10 && min > 0){
				spannableString.setSpan(new TextAppearanceSpan (getContext(), getStyleId()), length1, length1 + String.valueOf(min).length(), 
		                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				spannableString.setSpan(new TextAppearanceSpan (getContext(), getUnitStyleId()), length1+String.valueOf(min).length(),length1+String.valueOf(min).length() + "分钟".length(), 
		                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			if(hour == 0 && min == 0 && second > 0){
				// length2 is 0 here because seconds appear only when hours and minutes are both
				// zero, so nothing precedes them.
				spannableString.setSpan(new TextAppearanceSpan (getContext(), getStyleId()), length2, length2 + String.valueOf(second).length(), 
		                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				spannableString.setSpan(new TextAppearanceSpan (getContext(), getUnitStyleId()), length2 +String.valueOf(second).length(),length2 +String.valueOf(second).length() + "秒".length(), 
		                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		setText(spannableString);
	}
	
	
	public void setCostText(int value){
		StringBuffer sb = new StringBuffer();
		// For 35 the text is "35元". The digits span [0,2) and the unit spans [2,3).
		sb.append(value).append("元");
		SpannableString spannableString = new SpannableString(sb.toString());
		spannableString.setSpan(new TextAppearanceSpan (getContext(), getStyleId()), 0,0+ String.valueOf(value).length(), 
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		spannableString.setSpan(new TextAppearanceSpan (getContext(), getUnitStyleId()), String.valueOf(value).length(),String.valueOf(value).length()+ "元".length(), 
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		setText(spannableString);
	}
	
	
	public void setCountText(int value){
		StringBuffer sb = new StringBuffer();
		sb.append(value).append("次");
		SpannableString spannableString = new SpannableString(sb.toString());
		// A positive count takes the over-speed style, so 3 shows "3次" with the digit in that
		// style. Zero or negative counts use the normal number style.
		int countStyleId = (value > 0) ? getOverSpeedStyleId() : getStyleId();
		spannableString.setSpan(new TextAppearanceSpan (getContext(), countStyleId), 0,0 + String.valueOf(value).length(), 
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		spannableString.setSpan(new TextAppearanceSpan (getContext(), getUnitStyleId()), 0 + String.valueOf(value).length(),0+String.valueOf(value).length()+ "次".length(), 
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		setText(spannableString);
	}
	
	
	public void setSpeedText(float value){
		// The speed is formatted by UnitConversionUtil and followed by the kilometres-per-hour
		// unit, with both parts styled separately.
		String str = UnitConversionUtil.format(value);
		StringBuffer sb = new StringBuffer();
		sb.append(str).append("公里/小时");
		SpannableString spannableString = new SpannableString(sb.toString());
		spannableString.setSpan(new TextAppearanceSpan (getContext(), getStyleId()), 0,0 + str.length(), 
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		spannableString.setSpan(new TextAppearanceSpan (getContext(), getUnitStyleId()), 0 + str.length(),0 + str.length() + "公里/小时".length(), 
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		setText(spannableString);
	}
	
}
