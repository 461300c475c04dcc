/*
 * Draws a lane-guidance strip. loadDriveWay turns per-lane byte codes into background and arrow
 * bitmaps, and onDraw lays them out left to right on a filled rectangle, with a lane-line bitmap
 * between neighbouring lanes and a stroked border around the whole strip. maxLaneWidth and
 * backgroundHeight only grow as lanes are loaded, and both measurement and drawing read them.
 * recycleBitmaps frees every bitmap and sets the lane count to zero. It does not decode the lane
 * line again, so any lanes drawn afterwards have no separators.
 */
package com.dorbevan.ailbs.navi.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.amap.api.navi.AMapNaviView;
import com.dorbevan.carrobot.R;

/**
 * 车道提示视图
 *
 */
public class DriveWayView extends View {
	private int laneLineWidth = 0; //车道线
	private int laneLineHeight = 0; //车道线
	private int maxLaneWidth = 0; //最大的车道宽度
	private int backgroundHeight = 0; //背景图的高度
	private int extraOffset = 0; //x方向的偏移量
	private int laneTopOffset = 2; //车道线离背景顶部的距离

	private int driveWayCount = 0; //方向个数 车道数

	private Bitmap laneLineBitmap;
	private Bitmap[] frontBitmaps;
	private Bitmap[] backBitmaps;

	private Paint borderPaint, backgroundPaint;
	private Rect borderRect;
	private Rect backgroundRect; //车道方向背景

	private int extraSpacing = 3;
	private int laneGap = 2; //车道之间的间隔、额外向右的偏移量
	private int padding = 2; //内边距

	/**
	 * Indexed directly by a lane's background code, 0 to 14; 0x0f (15) ends the lane list, so it
	 * never indexes this array.
	 */
	private int[] laneBackIds = {R.drawable.ic_nav_landback_0, R.drawable.ic_nav_landback_1,
						R.drawable.ic_nav_landback_2, R.drawable.ic_nav_landback_3,
						R.drawable.ic_nav_landback_4, R.drawable.ic_nav_landback_5,
						R.drawable.ic_nav_landback_6, R.drawable.ic_nav_landback_7,
						R.drawable.ic_nav_landback_8, R.drawable.ic_nav_landback_9,
						R.drawable.ic_nav_landback_a, R.drawable.ic_nav_landback_b,
						R.drawable.ic_nav_landback_c, R.drawable.ic_nav_landback_d,
						R.drawable.ic_nav_landback_e};

	/**
	 * Indexed by a lane's front code. Codes 2, 4, 6, 7, 9 to 12 and 14 map to background
	 * drawables; the same numbers, taken as background codes, are the ones sent to
	 * decodeFrontLane.
	 */
	private int[] laneFrontIds = {R.drawable.ic_nav_landfront_0, R.drawable.ic_nav_landfront_1,
			                R.drawable.ic_nav_landback_2, R.drawable.ic_nav_landfront_3,
			                R.drawable.ic_nav_landback_4, R.drawable.ic_nav_landfront_5,
			                R.drawable.ic_nav_landback_6, R.drawable.ic_nav_landback_7,
			                R.drawable.ic_nav_landfront_8, R.drawable.ic_nav_landback_9,
			                R.drawable.ic_nav_landback_a, R.drawable.ic_nav_landback_b,
			                R.drawable.ic_nav_landback_c, R.drawable.ic_nav_landfront_d,
			                R.drawable.ic_nav_landback_e};

	private AMapNaviView naviView = null;

	public DriveWayView(Context context) {
		super(context);
		initPaints();
	}

	public DriveWayView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaints();
	}

	public DriveWayView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initPaints();
	}

	/**
	 * 初始化Paint
	 */
	private void initPaints() {
		// Decoded once, at construction. Its height is the starting value for backgroundHeight, so
		// backgroundHeight is never less than laneLineHeight.
		laneLineBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_nav_lane_line);
		laneLineHeight = laneLineBitmap.getHeight();
		laneLineWidth = laneLineBitmap.getWidth();
		backgroundHeight = laneLineHeight;

		//边框paint
		borderPaint = new Paint();
		borderPaint.setAntiAlias(true);
		borderPaint.setColor(0XFFE5E5E5);
		// The border stroke is as wide as the padding, so it fits in the inset that the layout
		// leaves around the content.
		borderPaint.setStrokeWidth(padding);
		borderPaint.setStyle(Paint.Style.STROKE);
		borderRect = new Rect();

		//背景paint
		backgroundRect = new Rect();
		backgroundPaint = new Paint();
		backgroundPaint.setAntiAlias(true);
		backgroundPaint.setColor(0XFF0666B2);
		backgroundPaint.setStyle(Paint.Style.FILL);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = measureWidth(widthMeasureSpec);
		int height = measureHeight(heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	/**
	 * Takes the size from the spec in every mode, so the width is set by the parent's layout, not
	 * by the lane count.
	 */
	private int measureWidth(int measureSpec) {
		MeasureSpec.getMode(measureSpec);
		return MeasureSpec.getSize(measureSpec);
	}

	/**
	 * EXACTLY uses the given size. AT_MOST and UNSPECIFIED both use getMinHeight, even when that
	 * is more than an AT_MOST limit.
	 */
	private int measureHeight(int measureSpec) {
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);
		int result = specSize;
		if (specMode == MeasureSpec.AT_MOST) {
			result = getMinHeight();
		} else if (specMode == MeasureSpec.UNSPECIFIED) {
			result = getMinHeight();
		}

		return result;
	}

	/**
	 * 设置AMapNaviView
	 */
	public void setAMapNaviView(AMapNaviView naviView){
		this.naviView = naviView;
	}

	/**
	 * 添加车道图片
	 * @param backLandData 可行车道背景
	 * @param frontLandData 可行车道前景
	 */
	public void loadDriveWay(byte[] backLandData, byte[] frontLandData){
		//计算车道数
		for(int i=0,size=backLandData.length; i<size; i++){
			if(backLandData[i] == 0x0f){
				driveWayCount = i;
				break;
			}
		}

		if(driveWayCount==0) return; //无车道，结束后续操作
		// Fresh arrays are made on each load; the bitmaps of the previous load are not recycled
		// here.
		backBitmaps = new Bitmap[driveWayCount];
		frontBitmaps = new Bitmap[driveWayCount];
		for(int i=0; i<driveWayCount; i++){
			// Each background byte must be between 0 and 14 to index laneBackIds. The widest and
			// tallest images so far set the lane slot width and the strip height.
			backBitmaps[i] = BitmapFactory.decodeResource(getResources(),laneBackIds[backLandData[i]]);
			if(backBitmaps[i] != null){
		    	int imgWidth = backBitmaps[i].getWidth();
		    	int imgHeight = backBitmaps[i].getHeight();
		    	if(imgWidth > maxLaneWidth)
		    		maxLaneWidth = imgWidth;
		    	
		    	if(imgHeight > backgroundHeight)
		    		backgroundHeight = imgHeight;
			}

			// Composite background codes take their arrow from decodeFrontLane; for example,
			// background 10 with front 8 gives ic_nav_landfront_a8. Other lanes use laneFrontIds
			// only when the front code is not 0x0f; for example, background 1 with front 1 gives
			// laneFrontIds[1].
			if(needsCompositeImage(backLandData[i])){
				frontBitmaps[i] = decodeFrontLane(backLandData[i], frontLandData[i]);
			}
			else if(hasFrontLane(backLandData[i], frontLandData[i])){
				frontBitmaps[i] = BitmapFactory.decodeResource(getResources(),laneFrontIds[frontLandData[i]]);
			}
		}
	}

    /**
	 * 判断是否存在前景车道
	 */
	private boolean hasFrontLane(byte backLandData, byte frontLandData ){
		// Only the front code decides: any value other than 0x0f counts as an arrow.
		if((frontLandData != 0x0f)){
			return true;
		}

		return false;
	}

	/**
	 * 是否需要合成图片
	 */
	private boolean needsCompositeImage(int backgroundID){
		// These nine background codes match the ones that decodeFrontLane handles.
		if(backgroundID == 14 ||
		   backgroundID == 2	|| 	
		   backgroundID == 4	|| 	
		   backgroundID == 9  || 	
		   backgroundID == 10 ||
		   backgroundID == 11 ||
		   backgroundID == 12 ||
		   backgroundID == 6  ||
		   backgroundID == 7 ){

			return true;
		}

		return false;
  }

	/**
	 * 获取合成的前景车道图，无对应图时取背景图
	 */
	private Bitmap decodeFrontLane(int backgroundID, int frontID){
		// Picks a dedicated image for each known background and front pair. Any other pair, such
		// as background 6 with front 0, falls back to the background image, which is then drawn
		// over itself.
		Bitmap front = null;
		//添加车道箭头
		if(backgroundID == 10){
			if(frontID==0){
				front = BitmapFactory.decodeResource(getResources(),R.drawable.ic_nav_landfront_a0);
			}else if(frontID==8){
				front = BitmapFactory.decodeResource(getResources(),R.drawable.ic_nav_landfront_a8);
			}

		}else if(backgroundID == 9){
			if(frontID==0){
				front = BitmapFactory.decodeResource(getResources(),R.drawable.ic_nav_landfront_90);
			}else if(frontID==5){
				front = BitmapFactory.decodeResource(getResources(),R.drawable.ic_nav_landfront_95);
			}

		}else if(backgroundID == 2){
			if(frontID==0){
				front = BitmapFactory.decodeResource(getResources(),R.drawable.ic_nav_landfront_20);
			}else if(frontID==1){
				front = BitmapFactory.decodeResource(getResources(),R.drawable.ic_nav_landfront_21);
			}

		}else if(backgroundID == 4){
			if(frontID==0){
				front = BitmapFactory.decodeResource(getResources(),R.drawable.ic_nav_landfront_40);
			}else if(frontID==3){
				front = BitmapFactory.decodeResource(getResources(),R.drawable.ic_nav_landfront_43);
			}

		}else if(backgroundID == 6){
			if(frontID==1){
				front = BitmapFactory.decodeResource(getResources(),R.drawable.ic_nav_landfront_61);
			}else if(frontID==3){
				front = BitmapFactory.decodeResource(getResources(),R.drawable.ic_nav_landfront_63);
			}

		}else if(backgroundID == 7){
			if(frontID==0){
				front = BitmapFactory.decodeResource(getResources(),R.drawable.ic_nav_landfront_70);
			}else if(frontID==1){
				front = BitmapFactory.decodeResource(getResources(),R.drawable.ic_nav_landfront_71);
			}else if(frontID==3){
				front = BitmapFactory.decodeResource(getResources(),R.drawable.ic_nav_landfront_73);
			}

		}else if(backgroundID == 11){
			if(frontID==5){
				front = BitmapFactory.decodeResource(getResources(),R.drawable.ic_nav_landfront_b5);
			}else if(frontID==1){
				front = BitmapFactory.decodeResource(getResources(),R.drawable.ic_nav_landfront_b1);
			}

		}else if(backgroundID == 12){
			if(frontID==8){
				front = BitmapFactory.decodeResource(getResources(),R.drawable.ic_nav_landfront_c8);
			}else if(frontID==3){
				front = BitmapFactory.decodeResource(getResources(),R.drawable.ic_nav_landfront_c3);
			}

		}else if(backgroundID == 14){
			if(frontID==1){
				front = BitmapFactory.decodeResource(getResources(),R.drawable.ic_nav_landfront_e1);
			}else if(frontID==5){
				front = BitmapFactory.decodeResource(getResources(),R.drawable.ic_nav_landfront_e5);
			}
		}
		if(front == null){
			front = BitmapFactory.decodeResource(getResources(),laneBackIds[backgroundID]);
		}

		return front;
	}

	/**
	 * 回收内存
	 */
	public void recycleBitmaps(){
		// Only the first driveWayCount slots are visited. The arrays are non-null whenever the
		// count is positive, because loadDriveWay creates them before any lane is counted in.
		for(int i=0; i<driveWayCount; i++){
			if(frontBitmaps[i] != null){
				frontBitmaps[i].recycle();
				frontBitmaps[i] = null;
			}
			if(backBitmaps[i] != null){
				backBitmaps[i].recycle();
				backBitmaps[i] = null;
			}
		}
		if(laneLineBitmap != null){
			laneLineBitmap.recycle();
			laneLineBitmap = null;
		}
		// With the count at zero, onDraw skips the background and the lanes.
		driveWayCount = 0;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.save();
		// The taller of the background and the lane line; because of how initPaints sets
		// backgroundHeight, this equals backgroundHeight.
		int backgroundH = backgroundHeight>laneLineHeight ? backgroundHeight : laneLineHeight; //背景图高、或车道线图高
		int backgroundLeft = padding;
		int backgroundTop = padding;
		if(driveWayCount>0){
			// This is the right edge passed to Rect.set, not a width. With 3 lanes, laneLineWidth
			// 4, maxLaneWidth 30, laneGap 2, padding 2 and extraOffset 0, it is 8+2+0+90+6 = 106.
			int rectWidth = (driveWayCount-1)*laneLineWidth+backgroundLeft+extraOffset+driveWayCount*maxLaneWidth+driveWayCount*laneGap;
			backgroundRect.set(backgroundLeft, backgroundTop, rectWidth, backgroundTop+backgroundH);
			canvas.drawRect(backgroundRect, backgroundPaint);
		}
		// Lane images and lines sit laneTopOffset pixels below the background top; the border
		// subtracts it again so it frames the background.
		backgroundTop += laneTopOffset;

		// Centres the images vertically when the lane line is taller; this is zero while
		// backgroundHeight is at least laneLineHeight.
		int imageOffset = (backgroundH-backgroundHeight)/2;
		int lineLeft = 0;
		for(int index=0; index<driveWayCount; index++){
			if(index!=0 && laneLineBitmap!=null){
				// A separator is drawn before every lane except the first, and lineLeft then grows
				// by one line width, so each later lane shifts right by the lines to its left.
				canvas.drawBitmap(laneLineBitmap, lineLeft+backgroundLeft+extraOffset+maxLaneWidth*index+laneGap*index, backgroundTop, null);
				lineLeft = lineLeft + laneLineWidth;
			}
			// With the numbers above, lane 0 starts at x = 0+2+0+0+2+0 = 4, and lane 1 at
			// 4+2+0+30+2+2 = 40.
			int bitmapLeft = lineLeft+backgroundLeft+extraOffset+maxLaneWidth*index+laneGap+laneGap*index;
			if(backBitmaps!=null && backBitmaps[index]!=null){
				canvas.drawBitmap(backBitmaps[index], bitmapLeft, backgroundTop+imageOffset, null);
			}
			if(frontBitmaps!=null && frontBitmaps[index]!=null){
				canvas.drawBitmap(frontBitmaps[index], bitmapLeft, backgroundTop+imageOffset, null);
			}
		}
		// When there are lanes, the right edge equals the background's right edge, since lineLeft
		// has reached (count-1)*laneLineWidth. The bottom is getMinHeight.
		borderRect.set(backgroundLeft, backgroundTop-laneTopOffset, lineLeft+backgroundLeft+extraOffset+driveWayCount*maxLaneWidth+driveWayCount*laneGap, getMinHeight());
		canvas.drawRect(borderRect, borderPaint);
		canvas.restore();
	}

	/**
	 * 获取最小高度
	 */
	private int getMinHeight(){
		// Adds the padding at both top and bottom; for example, a 40 px image gives 44.
		int backgroundH = backgroundHeight>laneLineHeight ? backgroundHeight : laneLineHeight; //背景图高、或车道线图高
		backgroundH += padding*2;
		return backgroundH;
	}


	public int getDriveWaySize(){
		return driveWayCount;
	}

	public int getDriveWayBgHeight(){
		return backgroundHeight;
	}
}
