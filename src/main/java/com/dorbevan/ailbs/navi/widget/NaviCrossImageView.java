/*
 * Shows a junction image. setCrossImage uses BitmapUtil.turnSpecColor to replace matched pixels
 * with transparent ones, scales the result and displays it. When rotation is enabled, onDraw tilts
 * the image about its bottom centre with a Camera rotation around the X axis. The view owns
 * crossBitmap and recycles it on the next call to setCrossImage; the caller keeps ownership of the
 * bitmap it passes in.
 */
package com.dorbevan.ailbs.navi.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.dorbevan.aibase.common.BitmapUtil;

public class NaviCrossImageView extends ImageView {

	/**
	 * The three arrays are handed together to BitmapUtil.turnSpecColor, which alone decides how
	 * they are read.
	 */
	private final int[] colorKeys = {0x61,0x62};
	private final int[] colorValues = {0x61,0x62};
	private final int[] colorRanges = {0x61,0x62};

	private boolean rotateEnabled;
	private Bitmap crossBitmap = null;
	private Matrix transformMatrix;
	private Camera camera;
	/**
	 * Tilt in degrees about the X axis; rotationY stays 0, so there is no sideways turn.
	 */
	private int rotationX = 30;
	private int rotationY = 0;
	private int centerX;
	private int centerY;

	public NaviCrossImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NaviCrossImageView(Context context) {
		this(context, null);
	}

	/**
	 * 设置路口大图，并添加或去除旋转效果
	 * @param bitmap 原图
	 * @param width 输出宽
	 * @param height 输出高
	 * @param rotate true增加 或false去除
	 */
	public void setCrossImage(int width, int height, Bitmap bitmap, boolean rotate){
		rotateEnabled = rotate;
		if(crossBitmap!=null){
			crossBitmap.recycle();
			crossBitmap = null;
		}
		Bitmap destBitmap = BitmapUtil.turnSpecColor(bitmap, colorKeys, colorValues, colorRanges, Color.TRANSPARENT, false);
		this.crossBitmap = scaleBitmap(destBitmap, width, height);

		if(this.crossBitmap != null){
			// The pivot is the horizontal centre of the bottom edge, so the bottom stays in place
			// while the top recedes.
			centerX = crossBitmap.getWidth()/2;
			centerY = crossBitmap.getHeight();
		}
		// The matrix is reset for each new image; the camera is created once and reused.
		if(transformMatrix==null){
			transformMatrix = new Matrix();
		}else{
			transformMatrix.reset();
		}
		if(camera==null){
			camera = new Camera();
		}
		if(crossBitmap!=null && !crossBitmap.isRecycled()){
			setImageBitmap(crossBitmap);
		}else{
			setImageBitmap(null);
		}
		// The intermediate bitmap is recycled only when it is neither the caller's input nor the
		// bitmap now on display.
		if(destBitmap!=null && destBitmap!=crossBitmap && destBitmap!=bitmap && !destBitmap.isRecycled()){
			destBitmap.recycle();
		}
	}

	/**
	 * 根据给定的宽度和高度缩放指定的位图
	 *
	 * @param src    待缩放的位图
	 * @param dstW   目标宽度
	 * @param dstH   目标高度
	 */
	private Bitmap scaleBitmap(Bitmap src, int dstW, int dstH) {
		if(src==null || src.isRecycled()){
			return null;
		}

		if(dstW>0 && dstH>0){
			// The target width is halved and then scaled by 4/5, while the height is kept; for
			// example, 1000 by 600 gives 400 by 600. Non-positive sizes fall back to
			// createBitmap(src) at the source size.
			return Bitmap.createScaledBitmap(src, (dstW>>1)*4/5, dstH, true);
		}else{
			return Bitmap.createBitmap(src);
		}
	}

	/**
	 * 获取路口大图的宽
	 */
	public int getCrossImageWidth(){
		return crossBitmap!=null ? crossBitmap.getWidth() : 0;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The camera transform is rebuilt on every draw from rotationX and rotationY, using the
		// matrix that setCrossImage created.
		if(rotateEnabled){
			camera.save();
			camera.rotateX(rotationX);
			camera.rotateY(rotationY);
			camera.getMatrix(transformMatrix);
			camera.restore();

			// Moving the pivot to the origin before the rotation and back after it makes the tilt
			// turn around (centerX, centerY).
			transformMatrix.preTranslate(-centerX, -centerY);
			transformMatrix.postTranslate(centerX, centerY);
			// Shifts the canvas up by height*(1-sin 30°)/2, which is a quarter of the height; a
			// 400 px view moves 100 px up.
			float transFormY = (float)(-getHeight()*(1.0-Math.sin(rotationX/180f*Math.PI))/2.0);
			canvas.translate(0, transFormY);
			canvas.concat(transformMatrix);
		}
		// Skips drawing only when the bitmap is held but has already been recycled.
		if(crossBitmap==null || !crossBitmap.isRecycled()){
			super.onDraw(canvas);
		}
	}
}
