/*
 * Shows an icon for each OBD error category that is present: power system, car body, chassis and
 * circuit. onFinishInflate looks up the four image views by id, so the layout must contain them,
 * and it starts with all of them hidden. showErrors clears the icons, then maps each string
 * through AIObdErrorData.parserErrType and reveals the matching icon.
 */
package com.dorbevan.carrobot.ui.main;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dorbevan.aicar.obd.data.AIObdErrorData;
import com.dorbevan.carrobot.R;

public class ObdErrorView extends LinearLayout {

	private ImageView powerImage;
	private ImageView carBodyImage;
	private ImageView chassisImage;
	private ImageView circuitImage;

	public ObdErrorView(Context context) {
		this(context, null);
	}

	public ObdErrorView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		powerImage = (ImageView) findViewById(R.id.error_power_imageview);
		carBodyImage = (ImageView) findViewById(R.id.error_carbody_imageview);
		chassisImage = (ImageView) findViewById(R.id.error_chassis_imageview);
		circuitImage = (ImageView) findViewById(R.id.error_circuit_imageview);
		// Gone rather than invisible, so a hidden icon takes up no space in the row.
		hideAll();
	}

	private void hideAll() {
		powerImage.setVisibility(GONE);
		carBodyImage.setVisibility(GONE);
		chassisImage.setVisibility(GONE);
		circuitImage.setVisibility(GONE);
	}

	public void showErrors(String[] errs) {
		// Resetting first makes the call replace the previous error set; a null array leaves every
		// icon hidden.
		hideAll();
		if (errs != null) {
			for (String err : errs) {
				AIObdErrorData.ErrType type = AIObdErrorData.parserErrType(err);
				// Strings with no recognised type are skipped, and repeated types just show the
				// same icon again.
				if (type != null) {
					if (type == AIObdErrorData.ErrType.PowerSystem) {
						powerImage.setVisibility(VISIBLE);
					} else if (type == AIObdErrorData.ErrType.CarBody) {
						carBodyImage.setVisibility(VISIBLE);
					} else if (type == AIObdErrorData.ErrType.Chassis) {
						chassisImage.setVisibility(VISIBLE);
					} else if (type == AIObdErrorData.ErrType.Circuit) {
						circuitImage.setVisibility(VISIBLE);
					}
				}
			}
		}
	}	
}
