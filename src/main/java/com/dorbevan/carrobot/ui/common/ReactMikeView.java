/*
 * An ImageView that draws a ring of 40 short green lines around its centre on top of its image,
 * each line's length following the current volume. setVolumn stores the level and triggers a
 * redraw.
 */
package com.dorbevan.carrobot.ui.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.dorbevan.carrobot.R;

public class ReactMikeView extends ImageView{

	private Paint paint;
	private int volumn = 0;
	private int micWidth = -1;
	
	public ReactMikeView(Context context) {
		super(context);
		initPaint();
	}
	
	public ReactMikeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaint();
	}
	
	public ReactMikeView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPaint();
	}
	
	private void initPaint(){
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(Color.GREEN);
		paint.setStrokeWidth(2);
		// The ring's radius comes from the intrinsic width of the ic_voic_on drawable.
		micWidth = getResources().getDrawable(R.drawable.ic_voic_on).getIntrinsicWidth();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		drawBars(canvas);
	}
	
	//最小长度
	private static final int DEFAULT_HEIGHT = 2;
	
	public void setVolumn(int volumn) {
		this.volumn = volumn;
		invalidate();
	}
	
	private int barHeight(int volumn){
		// Volumes up to 10 give the 2 px minimum; above that, volumn/8 but never below the minimum, e.g. 80 gives 10.
		return volumn<=10?DEFAULT_HEIGHT:Math.max(DEFAULT_HEIGHT, volumn/8);
	}
	
	private void drawBars(Canvas canvas){
		for(int i=0; i<40; i++){
			canvas.save();
			canvas.translate(getWidth()/2, getHeight()/2);
			canvas.rotate(i*9.0f);
			// Each line starts 2 px inside half the icon width from the centre and extends outward
			// by barHeight.
			canvas.translate(0, -micWidth/2+2);
			canvas.drawLine(0, 0, 0, -barHeight(volumn), paint);
			canvas.restore();
		}
	}
}
