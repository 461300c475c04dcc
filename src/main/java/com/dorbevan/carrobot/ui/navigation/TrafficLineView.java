/*
 * Draws a horizontal bar showing traffic on the route. A background line spans the full width, the
 * part already driven is painted from the left, and the remaining stretch is coloured by traffic
 * status. setData gives the total distance and a map from segment end offset to status.
 * setPathRetainDistance converts the remaining distance into distance covered. onDraw scales every
 * distance by width / totalDistance.
 */
package com.dorbevan.carrobot.ui.navigation;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;

import com.dorbevan.ailbs.bean.TrafficStatus;
import com.dorbevan.carrobot.R;

import java.util.Iterator;
import java.util.Map;

public class TrafficLineView extends View {
	
	private Paint badPaint;
	private Paint slowPaint;
	private Paint normalPaint;
	private Paint worstPaint;
	private Paint bgPaint;
	private Paint passPaint;
	/**
	 * Keyed by Status ordinal: 0 is background, 1 normal, 2 slow, 3 bad and 4 worst. A status
	 * whose ordinal is not 0–4 gets no paint from this map.
	 */
	SparseArray<Paint> paintByStatus = new SparseArray<Paint>();
	
	private int totalDistance;
	private int progressDistance;
	private int routeOffset;
	
	private Map<Integer , TrafficStatus.Status> statusMap;
	
	public TrafficLineView(Context context) {
		this(context , null);
	}

	public TrafficLineView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private void initPaints() {
		// The stroke width is the view width at the first draw. Each paint is created only once,
		// so later size changes do not update it.
		int offset = getWidth();
		if (passPaint == null) {
			passPaint = new Paint();
			passPaint.setColor(getResources().getColor(R.color.map_line_pass_color));
			passPaint.setStrokeWidth(offset);
			passPaint.setAntiAlias(true);
		}
		if (bgPaint == null) {
			bgPaint = new Paint();
			bgPaint.setColor(getResources().getColor(R.color.map_line_calculate_bg_color));
			bgPaint.setStrokeWidth(offset);
			bgPaint.setAntiAlias(true);
			paintByStatus.put(0, bgPaint);
		}
		if (normalPaint == null) {
			normalPaint = new Paint();
			normalPaint.setColor(getResources().getColor(R.color.map_line_calculate_normal_color));
			normalPaint.setStrokeWidth(offset);
			normalPaint.setAntiAlias(true);
			paintByStatus.put(1, normalPaint);
		}
		if (slowPaint == null) {
			slowPaint = new Paint();
			slowPaint.setColor(getResources().getColor(R.color.map_line_calculate_slowly_color));
			slowPaint.setStrokeWidth(offset);
			slowPaint.setAntiAlias(true);
			paintByStatus.put(2, slowPaint);
		}
		if (badPaint == null) {
			badPaint = new Paint();
			badPaint.setColor(getResources().getColor(R.color.map_line_calculate_bad_color));
			badPaint.setStrokeWidth(offset);
			badPaint.setAntiAlias(true);
			paintByStatus.put(3, badPaint);
		}
		if (worstPaint == null) {
			worstPaint = new Paint();
			worstPaint.setColor(getResources().getColor(R.color.map_line_calculate_worst_color));
			worstPaint.setStrokeWidth(offset);
			worstPaint.setAntiAlias(true);
			paintByStatus.put(4, worstPaint);
		}
	}
	
	public void setData(int totalDistance , int routeOffset , Map<Integer , TrafficStatus.Status> statusMap) {
		this.totalDistance = totalDistance;
		this.routeOffset = routeOffset;
		this.statusMap = statusMap;
		invalidate();
	}

	public void setPathRetainDistance(int distance) {
		//剩余到达距离，需要转换
		progressDistance = totalDistance - distance;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		initPaints();
		canvas.save();
		if (statusMap != null) {
			Iterator<Map.Entry<Integer, TrafficStatus.Status>> it = statusMap.entrySet().iterator();
			int w = getWidth();
			// The 1.0f forces float division, so a width smaller than totalDistance does not round
			// down to 0. Example: width 400 and total 10000 give 0.04 px per metre.
			float ratio = 1.0f * w / totalDistance;//缩放比例
			int pre = 0;
			canvas.drawLine(0, 0, w, 0, bgPaint);
			canvas.drawLine(0, 0, progressDistance * ratio, 0, passPaint);
			// Each segment runs from the previous key to this key, so the map must iterate in
			// ascending offset order.
			while (it.hasNext()) {
				Map.Entry<Integer , TrafficStatus.Status> statusEntry = it.next();
				Integer offset = statusEntry.getKey();
				TrafficStatus.Status status = statusEntry.getValue();
				// Skipped entries leave pre unchanged. The first entry past progressDistance
				// therefore starts from pre 0, and the clamp below moves that start to
				// progressDistance.
				if (offset <= progressDistance) {//在剩余距离之前 , 不绘制
					continue;
				}
				Paint paint = paintByStatus.get(status.ordinal());
				// Example: progress 7500 with entries 3000→normal, 8000→slow and 10000→bad. The
				// 3000 entry is skipped. Slow is drawn from 7500 to 8000 (x 300 to 320) and bad
				// from 8000 to 10000 (x 320 to 400).
				canvas.drawLine((pre < progressDistance && offset > progressDistance ? progressDistance : pre) * ratio, 0, offset * ratio, 0, paint);
				pre = offset;
			}
		}
		canvas.restore();
	}
}
