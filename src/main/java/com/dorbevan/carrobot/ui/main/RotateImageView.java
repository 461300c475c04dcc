/*
 * Replaces ImageView drawing with the drawable rotated by angle about the view centre. The
 * drawable is fetched and sized on the first draw and is reused after that.
 */
package com.dorbevan.carrobot.ui.main;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

public class RotateImageView extends ImageView {

	private Drawable drawable;
	private float angle;

	@Override
	protected void onDraw(Canvas canvas) {
		if (drawable == null) {
			// Bounds are set only on this first draw, from the view size at that moment.
			drawable = getDrawable();
			drawable.setBounds(0, 0, getWidth(), getHeight());
		}
		canvas.save();
		canvas.rotate(angle, getWidth() / 2, getHeight() / 2);
		drawable.draw(canvas);
		canvas.restore();
	}

	protected RotateImageView(Context context) {
		super(context);
	}
}
