/*
 * Draws every line added through addLine on each non-shadow pass. Each tile point is converted to
 * screen coordinates through mapView and added to one path per line. Points within a pixel of the
 * last kept point are dropped, and so are links whose two ends lie past the same screen edge. The
 * Paint and Path are shared by all lines and reset for each one. Style 0 is drawn solid, style 1
 * dashed, and any other style is not drawn.
 */
package com.dorbevan.carrobot.ui.navigation.vitualmap;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

import java.util.ArrayList;

public class PolylineOverlay extends MapOverlay {

	ArrayList<PolylineData> lines = new ArrayList<PolylineData>();
	Paint paint = new Paint();
	Path path = new Path();
	Context context;
	VirtualMapView mapView;
	public PolylineOverlay(Context context, VirtualMapView mapView) {
		lines.clear();
		this.context = context;
		this.mapView = mapView;
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeCap(Paint.Cap.ROUND);
	}
	
	/**
	 * Edges are tested in the order left, right, top, bottom, so a point beyond a corner gets only
	 * its horizontal code. Example: (-5, -5) gives 1, not 3. A point inside the view or exactly on
	 * an edge gives 0.
	 */
	private int getEdgeCode(final Point p) {
		int result = 0;
		// 左边
		if (p.x < 0)
			result = 1;
		// 右边
		else if (p.x > mapView.getWidth())
			result = 2;
		// 上边
		else if (p.y < 0)
			result = 3;
		// 下边
		else if (p.y > mapView.getHeight())
			result = 4;
		return result;
	}
	
	public void addLine(PolylineData line) {
		lines.add(line);
	}
	
	@Override
	public void drawOverlay(Canvas canvas, VirtualMapView owner, boolean shadow) {
		if (shadow) return;
		super.drawOverlay(canvas, owner, shadow);
		for (int i = 0; i < lines.size(); i++) {
			drawLine(canvas, lines.get(i));
		}		
	}

	protected void drawLine(Canvas canvas, PolylineData line) {
		if (line == null)return;
		
		paint.setColor(line.color);
		paint.setStrokeWidth(line.width);		
        path.reset();
		int len = line.points.length;
		Point scrPos = new Point();
		Point lastScrPos = new Point();
		for (int i = 0; i < len; i++) {
			mapView.toScreenPoint(line.points[i].tileX, line.points[i].tileY, scrPos);
			// Point 0 only moves the pen and does not set lastScrPos. Point 1 is always connected,
			// so pixel filtering starts at point 2, and a one-point line produces an empty stroke.
			if (i == 0) {
				path.moveTo(scrPos.x, scrPos.y);
			} else if (i == 1) {
				path.lineTo(scrPos.x, scrPos.y);
				lastScrPos.x = scrPos.x;
				lastScrPos.y = scrPos.y;
			}else {
				// 和上一个点距离小于1个像素则看成同一个点				
				if (Math.abs(lastScrPos.x - scrPos.x) > 1 
						|| Math.abs(lastScrPos.y - scrPos.y) > 1) {
					// 如果前后两个点都在边界外则不连接成线
					int lastEdgeCode = getEdgeCode(lastScrPos);
					int thisEdgeCode = getEdgeCode(scrPos);
					// len - i >= 3 means only points up to index len - 3 can be skipped, so the
					// last two points are always joined when they have moved. Example: with len 10
					// and points at i = 5 and the one before it both left of the view, no segment
					// is added.
					if (lastEdgeCode != 0 && thisEdgeCode !=0 
							&& lastEdgeCode == thisEdgeCode
							&& (len - i) >= 3) {
						// 如果这一次和上一次都在一条边界外则不划线,但如果最后一条线还是需要画的
					}else {
						path.lineTo(scrPos.x, scrPos.y);
					}
					// Updated even when the link was skipped. The pixel test then measures from
					// the skipped point, while the path's next lineTo continues from the last
					// point actually drawn.
					lastScrPos.x = scrPos.x;
					lastScrPos.y = scrPos.y;
				}
			}					
		}
		if (line.style == 0) {			
			paint.setPathEffect(null);
	        canvas.drawPath(path, paint);
		}else if (line.style == 1){			
			// Dashes of 5 px on and 5 px off, starting 1 px into the pattern. A new effect is
			// built for each dashed line drawn.
			DashPathEffect effect = new DashPathEffect(new float[]{5, 5, 5, 5}, 1);
			paint.setPathEffect(effect);
			canvas.drawPath(path, paint);
		}
		
	}
	
	
	public void clearLines() {
		lines.clear();
	}
}
