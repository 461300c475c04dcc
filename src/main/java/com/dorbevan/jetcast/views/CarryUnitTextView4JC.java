/*
 * Renders numbers with a unit suffix as one SpannableString, giving the digits the value style and
 * the unit text the unit style so the two parts can differ in look. The distance setters pick
 * "km"/"m" or the Chinese units and hand an int pair to setValueWithUnit. setTimeText builds hour,
 * minute and second segments from an int triple and spans each number and unit separately. Style
 * IDs are read when the spans are built and fall back to fixed defaults while still 0, so
 * setTextAppearance and setUnitTextAppearance must run before text is set for the spans to use
 * them.
 */
package com.dorbevan.jetcast.views;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import com.dorbevan.aibase.common.UnitConversionUtil;
import com.dorbevan.carrobot.R;
import com.dorbevan.carrobot.ui.systembar.CarryUnitTextView;

public class CarryUnitTextView4JC extends TextView {

	private static final String className = CarryUnitTextView.class.getName();

	/**
	 * Zero means no style was set, and getStyleId then returns the default style.
	 */
	private int styleId = 0;
	private int unitStyleId = 0;

	public CarryUnitTextView4JC(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
	}

	@Override
	public void setTextAppearance(Context context, int resid) {
		super.setTextAppearance(context, resid);
		// Remembered so later spans reuse the same style for the number part; the superclass call
		// also applies it to the whole view.
		styleId = resid;
	}

	/**
	 * Only stores the ID and redraws nothing, so it takes effect with the next text set through
	 * this class.
	 */
	public void setUnitTextAppearance(Context context, int resid) {
		this.unitStyleId = resid;
	}

	private int getStyleId() {
		if (styleId == 0) {
			return R.style.LargeWhiteTextStylejc;
		}
		return styleId;
	}

	private int getUnitStyleId() {
		if (unitStyleId == 0) {
			return R.style.NaviUnitTextStylejc;
		}
		return unitStyleId;
	}

	/**
	 * array[0] is the whole count and array[1] the remainder. When array[0] is positive, whole
	 * plus remainder/1000 is formatted, so {3, 500} passes 3.5 to UnitConversionUtil.format. Above
	 * 100 only the whole count is formatted. When array[0] is 0 or negative, only array[1] is
	 * shown as plain digits, which matches the smaller unit the callers choose on the same test.
	 */
	private void setValueWithUnit(int[] array, String strUnit) {
		int value = array[0];
		int dec = array[1];
		SpannableString textSpanString = null;
		if (value > 0) {
			String stringForm = null;
			if (value > 100) {
				stringForm = UnitConversionUtil.format(value);
			} else {
				stringForm = UnitConversionUtil.format(value + (float) dec / 1000);
			}

			textSpanString = new SpannableString(stringForm + strUnit);
			TextAppearanceSpan valueStypeSpan = new TextAppearanceSpan(getContext(), getStyleId());
			// Both spans use EXCLUSIVE_EXCLUSIVE and meet at stringForm.length(), so the value
			// style covers exactly the formatted number and the unit style starts right after it.
			textSpanString.setSpan(valueStypeSpan, 0, stringForm.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

			TextAppearanceSpan unitStypeSpan = new TextAppearanceSpan(getContext(), getUnitStyleId());
			textSpanString.setSpan(unitStypeSpan, stringForm.length(), stringForm.length() + strUnit.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		} else {
			String stringForm = String.valueOf(dec);
			textSpanString = new SpannableString(stringForm + strUnit);
			TextAppearanceSpan valueStypeSpan = new TextAppearanceSpan(getContext(), getStyleId());
			textSpanString.setSpan(valueStypeSpan, 0, stringForm.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

			TextAppearanceSpan unitStypeSpan = new TextAppearanceSpan(getContext(), getUnitStyleId());
			textSpanString.setSpan(unitStypeSpan, stringForm.length(), stringForm.length() + strUnit.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		setText(textSpanString);
	}

	/**
	 * Picks "km" while the whole part is positive and "m" otherwise, the same test
	 * setValueWithUnit uses to choose its branch.
	 */
	public void setDistanceTextUnitEN(int[] distanceTxt) {
		String strUnit = "km";
		int value = distanceTxt[0];
		if (value <= 0) {
			strUnit = "m";
		}
		setValueWithUnit(distanceTxt, strUnit);
	}

	public void setDistanceTextUnitCN(int[] distanceTxt) {
		String strUnit = "公里";
		int value = distanceTxt[0];
		if (value <= 0) {
			strUnit = "米";
		}
		setValueWithUnit(distanceTxt, strUnit);
	}

	/**
	 * timeTxt is {hours, minutes, seconds}. Seconds appear only when hours and minutes are both 0,
	 * and minutes are dropped once hours reach 10. For example, {2, 15, 40} gives "2小时15分钟", {12,
	 * 5, 0} gives "12小时", and {0, 0, 9} gives "9秒". All zeros give an empty string.
	 */
	public void setTimeText(int[] timeTxt) {
		int hour = timeTxt[0];
		int min = timeTxt[1];
		int sec = timeTxt[2];

		StringBuffer text = new StringBuffer();
		// firstEnd marks the end of the hour segment and secondEnd the end of the text written
		// before any seconds. The span pass below reuses them as start offsets.
		int firstEnd = 0;
		int secondEnd = 0;
		if (hour > 0 && min > 0) {
			text.append(hour).append("小时");
			firstEnd = text.length();
			if (hour < 10) {
				text.append(min).append("分钟");
				secondEnd = text.length();
			}
		} else {
			if (hour > 0) {
				text.append(hour).append("小时");
				firstEnd = text.length();
				secondEnd = text.length();
			}
			if (hour < 10) {
				if (min > 0) {
					text.append(min).append("分钟");
					secondEnd = text.length();
				}
			}
			if (hour == 0 && min == 0) {
				if (sec > 0) {
					text.append(sec).append("秒");
				}
			}
		}

		// The span pass mirrors the text-building branches exactly. Its offsets must stay in step
		// with the append order above, or the styles land on the wrong characters.
		SpannableString textSpanString = new SpannableString(text.toString());
		if (hour > 0 && min > 0) {
			TextAppearanceSpan valueStypeSpan = new TextAppearanceSpan(getContext(), getStyleId());
			textSpanString.setSpan(valueStypeSpan, 0, String.valueOf(hour).length() + 0, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

			TextAppearanceSpan unitStypeSpan = new TextAppearanceSpan(getContext(), getUnitStyleId());
			textSpanString.setSpan(unitStypeSpan, String.valueOf(hour).length() + 0,
					String.valueOf(hour).length() + 0 + "小时".length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

			if (hour < 10) {
				TextAppearanceSpan valueStypeSpan2 = new TextAppearanceSpan(getContext(), getStyleId());
				// Minutes start at firstEnd, directly after the hour unit.
				textSpanString.setSpan(valueStypeSpan2, firstEnd, firstEnd + String.valueOf(min).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

				TextAppearanceSpan unitStypeSpan2 = new TextAppearanceSpan(getContext(), getUnitStyleId());
				textSpanString.setSpan(unitStypeSpan2, firstEnd + String.valueOf(min).length(),
						firstEnd + String.valueOf(min).length() + "分钟".length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		} else {
			if (hour > 0) {
				TextAppearanceSpan valueStypeSpan = new TextAppearanceSpan(getContext(), getStyleId());
				textSpanString.setSpan(valueStypeSpan, 0, String.valueOf(hour).length() + 0, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

				TextAppearanceSpan unitStypeSpan = new TextAppearanceSpan(getContext(), getUnitStyleId());
				textSpanString.setSpan(unitStypeSpan, 0 + String.valueOf(hour).length(),
						0 + String.valueOf(hour).length() + "小时".length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			if (hour < 10) {
				if (min > 0) {
					TextAppearanceSpan valueStypeSpan2 = new TextAppearanceSpan(getContext(), getStyleId());
					textSpanString.setSpan(valueStypeSpan2, firstEnd, firstEnd + String.valueOf(min).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

					TextAppearanceSpan unitStypeSpan2 = new TextAppearanceSpan(getContext(), getUnitStyleId());
					textSpanString.setSpan(unitStypeSpan2, firstEnd + String.valueOf(min).length(),
							firstEnd + String.valueOf(min).length() + "分钟".length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}
			if (hour == 0 && min == 0) {
				if (sec > 0) {
					TextAppearanceSpan valueStypeSpan3 = new TextAppearanceSpan(getContext(), getStyleId());
					// secondEnd is still 0 here because no hour or minute text was written, so the
					// seconds start at the beginning.
					textSpanString.setSpan(valueStypeSpan3, secondEnd, secondEnd + String.valueOf(sec).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

					TextAppearanceSpan unitStypeSpan3 = new TextAppearanceSpan(getContext(), getUnitStyleId());
					textSpanString.setSpan(unitStypeSpan3, secondEnd + String.valueOf(sec).length(),
							secondEnd + String.valueOf(sec).length() + "秒".length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}
		}

		setText(textSpanString);
	}

}
