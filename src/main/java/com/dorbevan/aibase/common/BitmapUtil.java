package com.dorbevan.aibase.common;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;

/** Bitmap jobs for the music covers and the junction images. */
public class BitmapUtil {

	/** The largest centred circle of bitmap, on a transparent square. */
	public static Bitmap toRoundBitmap(Bitmap bitmap) {
		int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
		Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(out);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		android.graphics.Matrix m = new android.graphics.Matrix();
		m.setTranslate(-(bitmap.getWidth() - size) / 2f, -(bitmap.getHeight() - size) / 2f);
		shader.setLocalMatrix(m);
		paint.setShader(shader);
		float r = size / 2f;
		canvas.drawCircle(r, r, r, paint);
		return out;
	}

	/**
	 * A copy of bitmap in which the spec colours are replaced by targetColor. Spec colour i is
	 * Color.rgb(reds[i], greens[i], blues[i]) (alpha is not compared). With inverse, every pixel
	 * that is NOT a spec colour is replaced instead.
	 */
	public static Bitmap turnSpecColor(Bitmap bitmap, int[] reds, int[] greens, int[] blues, int targetColor,
			boolean inverse) {
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int[] pixels = new int[w * h];
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		for (int p = 0; p < pixels.length; p++) {
			int rgb = pixels[p] & 0xFFFFFF;
			boolean spec = false;
			for (int i = 0; i < reds.length && !spec; i++) {
				spec = rgb == (Color.rgb(reds[i], greens[i], blues[i]) & 0xFFFFFF);
			}
			if (spec != inverse) {
				pixels[p] = targetColor;
			}
		}
		Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		out.setPixels(pixels, 0, w, 0, 0, w, h);
		return out;
	}
}
