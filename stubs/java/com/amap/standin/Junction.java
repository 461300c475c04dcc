// Stand-in helper for the AMap SDK stand-ins (not an AMap class): the junction picture and lane data sent before a turn, written from this project's callers.
package com.amap.standin;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

/** Draws an enlarged junction and gives the lane bytes for a turn icon. */
public final class Junction {
	private static final byte NONE = 0x0f;
	private static final byte STRAIGHT = 0, LEFT = 1, RIGHT = 3;

	private Junction() {
	}

	/** A 400x300 picture: the crossing roads in grey and the way to take in blue. */
	public static Bitmap draw(double turnDegrees) {
		int w = 400, h = 300;
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.rgb(32, 40, 52));
		float cx = w / 2f, cy = h * 0.45f;
		double out = Math.toRadians(turnDegrees);
		float ex = cx + (float) (Math.sin(out) * w), ey = cy - (float) (Math.cos(out) * w);
		Paint road = new Paint(Paint.ANTI_ALIAS_FLAG);
		road.setStyle(Paint.Style.STROKE);
		road.setStrokeCap(Paint.Cap.BUTT);
		road.setColor(Color.rgb(120, 124, 130));
		road.setStrokeWidth(60);
		canvas.drawLine(cx, h, cx, 0, road);
		canvas.drawLine(cx, cy, ex, ey, road);
		Paint arrow = new Paint(Paint.ANTI_ALIAS_FLAG);
		arrow.setStyle(Paint.Style.STROKE);
		arrow.setColor(Color.rgb(40, 140, 255));
		arrow.setStrokeWidth(24);
		arrow.setStrokeJoin(Paint.Join.ROUND);
		float tx = cx + (float) (Math.sin(out) * 120), ty = cy - (float) (Math.cos(out) * 120);
		Path path = new Path();
		path.moveTo(cx, h);
		path.lineTo(cx, cy);
		path.lineTo(tx, ty);
		canvas.drawPath(path, arrow);
		Paint head = new Paint(Paint.ANTI_ALIAS_FLAG);
		head.setColor(arrow.getColor());
		double a = Math.atan2(ty - cy, tx - cx);
		Path tip = new Path();
		tip.moveTo(tx + (float) Math.cos(a) * 30, ty + (float) Math.sin(a) * 30);
		tip.lineTo(tx + (float) Math.cos(a + 2.2) * 30, ty + (float) Math.sin(a + 2.2) * 30);
		tip.lineTo(tx + (float) Math.cos(a - 2.2) * 30, ty + (float) Math.sin(a - 2.2) * 30);
		tip.close();
		canvas.drawPath(tip, head);
		return bitmap;
	}

	/** {lane shapes, highlighted arrows} for a three-lane road before a left or right turn. */
	public static byte[][] lanes(boolean left) {
		byte[] back = new byte[8], front = new byte[8];
		java.util.Arrays.fill(back, NONE);
		java.util.Arrays.fill(front, NONE);
		if (left) {
			back[0] = LEFT;
			back[1] = STRAIGHT;
			back[2] = STRAIGHT;
			front[0] = LEFT;
		} else {
			back[0] = STRAIGHT;
			back[1] = STRAIGHT;
			back[2] = RIGHT;
			front[2] = RIGHT;
		}
		return new byte[][]{back, front};
	}
}
