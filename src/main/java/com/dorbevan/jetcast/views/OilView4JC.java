/*
 * Displays fuel consumption: a text for the average and an OilProgressBar fed both the average and
 * current values, scaled to maxOil. Children are bound in onFinishInflate, so setOilValues and
 * reset work only after inflation.
 */
package com.dorbevan.jetcast.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorbevan.carrobot.R;
import com.dorbevan.carrobot.ui.main.OilProgressBar;

import java.text.DecimalFormat;

public class OilView4JC extends LinearLayout {
	
	private TextView evageOilText;
	
	private DecimalFormat decimalFormat = new DecimalFormat("#.#");
	
	private OilProgressBar progressBar;
	
	/**
	 * Scale maximum for the progress bar, applied once at inflation.
	 */
	private int maxOil = 99;

	public OilView4JC(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public OilView4JC(Context context) {
		this(context, null);
	}
	
	@Override
	protected void onFinishInflate() {

		super.onFinishInflate();
		
		evageOilText = (TextView) findViewById(R.id.jc_screen_main_oil_eveage);
		
		progressBar = (OilProgressBar) findViewById(R.id.jc_oilProgressBar);
		
		progressBar.setMax(maxOil);
	}

	public void setOilValues(float currentOil, float eveageOil) {
		
		evageOilText.setText(formatOil(eveageOil));
		
		progressBar.setEvageOil(eveageOil);

		progressBar.setCurrentOil(currentOil);
	}
	
	/**
	 * Values of 10 or more are truncated first: 12.7 gives "12", 7.5 gives "7.5", 0 gives "0".
	 */
	private String formatOil(float value) {
		
		if (value >= 10) {
			
			return decimalFormat.format((int)value);
			
		} else {
			
			return decimalFormat.format(value);
		}
	}
	
	/**
	 * Only restarts the bar's bounce animation; the text is left unchanged.
	 */
	public void reset() {
		
		progressBar.startBounce();
	}
}
