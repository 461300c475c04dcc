/*
 * Pairs a text label showing average consumption with an OilProgressBar. After inflation it finds
 * both children by id and gives the bar a maximum of 99. updateOil then refreshes the label and
 * passes the values to the bar.
 */
package com.dorbevan.carrobot.ui.main;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorbevan.carrobot.R;

import java.text.DecimalFormat;

public class OilView extends LinearLayout {

	private TextView oilText;
	private OilProgressBar progressBar;

	private DecimalFormat format = new DecimalFormat("#.#");
	private int maxOil = 99;

	public OilView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public OilView(Context context) {
		this(context, null);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		oilText = (TextView) findViewById(R.id.screen_main_oil_eveage);
		progressBar = (OilProgressBar) findViewById(R.id.oilProgressBar);
		// setMax must come before any updateOil call, or the bar's guards see a maximum of 0 and
		// never move.
		progressBar.setMax(maxOil);
	}

	public void updateOil(float curOil, float evageOil) {
		oilText.setText(formatOil(evageOil));
		// The average goes first because the bar's progress formula depends on it; each setter may
		// restart the progress animation.
		progressBar.setEvageOil(evageOil);
		progressBar.setCurrentOil(curOil);
	}

	private String formatOil(float oilWearValue) {
		// Values of 10 or more are truncated to a whole number, so 12.7 shows "12"; smaller values
		// keep at most one decimal, so 7.36 shows "7.4" and 5.0 shows "5".
		return oilWearValue >= 10 ? format.format((int)oilWearValue) : format.format(oilWearValue);
	}

	public void startAnimation() {
		progressBar.startBounce();
	}
}
