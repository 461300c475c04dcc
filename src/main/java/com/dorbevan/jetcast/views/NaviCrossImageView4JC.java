/*
 * Draws an ImageView that can be tilted in 3D. When enabled, a Camera rotation about a pivot point
 * is applied to the canvas before normal drawing, and the canvas is shifted up to make up for the
 * height lost to the tilt.
 */
package com.dorbevan.jetcast.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.widget.ImageView;

public class NaviCrossImageView4JC extends ImageView {

	private Bitmap crossImage;
	private Matrix crossMatrix;
	private Camera camera;
	
	private int rotateX;
	private int rotateY;
	private int pivotX;
	private int pivotY;
	private boolean rotateEnabled;
	
	public int getCrossImageWidth() {
		return crossImage != null ? crossImage.getWidth() : 0;
	}
	@Override
	protected void onDraw(Canvas canvas) {
		if (rotateEnabled) {
			camera.save();
			camera.rotateX(rotateX);
			camera.rotateY(rotateY);
			camera.getMatrix(crossMatrix);
			camera.restore();
			// The pre and post translations make the rotation turn around the pivot instead of the
			// top-left corner.
			crossMatrix.preTranslate(-pivotX, -pivotY);
			crossMatrix.postTranslate(pivotX, pivotY);
			// Example: with rotateX 30, sin is 0.5, so the canvas moves up height * 0.5 / 2, a
			// quarter of the height; at 0 it moves up by half.
			canvas.translate(0, -(float)(getHeight() * (1 - Math.sin((float)rotateX / 180 * Math.PI)))/2);
			canvas.concat(crossMatrix);
		}
		if(null == crossImage || !crossImage.isRecycled()) {
			super.onDraw(canvas);
		}
	}

	protected NaviCrossImageView4JC(Context context) {
		super(context);
	}
}
