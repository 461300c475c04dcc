/*
 * Captures a view as a bitmap on the Android main thread, fits it within 480x240, encodes it as
 * JPEG and pushes the bytes to the registered DataCallback. captureView blocks its caller: it
 * posts the drawing-cache grab to the main thread, then waits on lock for up to 500 ms for the
 * result in mBitmapUI. When CastManager reports the map as active, the grab is drawn centred over
 * the map bitmap, which is padded to a 2:1 canvas. Otherwise the UI grab alone is sent.
 * setListener must be called before capturing, or encoded frames go nowhere.
 */
package com.dorbevan.jetcast;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.dorbevan.carrobot.tts.TTSManager;
import com.dorbevan.carrobot.tts.bean.CommTTSInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class ScreenCapture {
	/**
	 * Receives each encoded frame; while it is null, frames are encoded and then dropped.
	 */
	DataCallback listener;
	View targetView=null;
	/**
	 * Monitor shared by the posted runnables, which notify once their grab is done, and
	 * captureView, which waits on it.
	 */
	Boolean lock=false;
	/**
	 * Written on the main thread by the posted runnable and read back by the waiting caller; reset
	 * to null at the start of each capture.
	 */
	Bitmap mBitmapUI=null;
	Bitmap mBitmapNaviScreen=null;

	public interface DataCallback {
		/**
		 * nLen is the byte count of data; sendBitmap passes data.length.
		 */
		public void onData(byte []data, int nLen);
	}
	public void setListener(DataCallback l) {
		listener=l;
	}

	private void sendBitmap(Bitmap bitmap) {
		ByteArrayOutputStream outstream=null;
		if (bitmap!=null) {
			byte[] buf=null;
			try {
				// Example: a 960x600 capture is scaled by min(0.5, 0.4) = 0.4 to 384x240, so the
				// output fits inside 480x240 with its aspect ratio kept rather than filling it.
				if (bitmap.getWidth()!=480 || bitmap.getHeight()!=240) {
					bitmap = scaleBitmap(bitmap,480,240);
				}
				outstream = new ByteArrayOutputStream();
				// JPEG quality 70; if anything in the try throws, buf stays null and nothing
				// reaches the listener.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 70, outstream);
				buf = outstream.toByteArray();
				Log.d("ScreenCapture","send1Bitmap: buf size::" + buf.length+",cnt:"+outstream.size());
			} catch (Exception e) {
				Log.e("ScreenCapture", "error in getShot ");
				e.printStackTrace();
			} finally {
				if (null != outstream) {
					try {
						outstream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			if (null != buf && null != listener) {
				listener.onData(buf, buf.length);
			}
		}
	}

	/**
	 * Returns true once a bitmap has been passed to sendBitmap, and false for a null view, a
	 * missing map or UI bitmap, or an interrupted wait.
	 */
	public boolean captureView(View view) {
		boolean bRet=false;
		if (view!=null) {
			mBitmapUI=null;
			mBitmapNaviScreen=null;

			if(CastManager.getInstance(null).isMapActive()){
				//判断是否是地图
				CastManager.getInstance(null).setReady(true);
				Log.e("ScreenCapture","get screen map ... Start");
				View rootView = CastManager.getInstance(null).getCurrentView();
				if(rootView!=null)
				{
					Log.e("ScreenCapture","get screen map ... 1.1 ..."+rootView);
					// The drawing-cache read is posted to the root view's queue rather than done
					// on this thread; its notify at the end releases the wait below even when no
					// bitmap was obtained.
					rootView.post(new Runnable() {
						@Override
						public void run() {
							View mMapFrame = CastManager.getInstance(null).getCurrentView();
							if (mMapFrame != null) {
								ViewGroup.LayoutParams lp = mMapFrame.getLayoutParams();
								// While paused with a MATCH_PARENT or WRAP_CONTENT width (both
								// negative), fixed landscape params are taken from the current
								// size: a view 240 wide and 480 high gets width 480 and height
								// 240.
								if (CastManager.getInstance(null).isPaused() && (lp.width <= 0)) {
									Log.d("ScreenCapture", "get screen map ... 1.2 ..." + "layout: w=" + lp.width + ",h=" + lp.height);
									if (mMapFrame.getHeight() < mMapFrame.getWidth()) {
										lp.width = mMapFrame.getWidth();
										lp.height = mMapFrame.getHeight();
									} else {
										lp.width = mMapFrame.getHeight();
										lp.height = mMapFrame.getWidth();
									}
									mMapFrame.setLayoutParams(lp);
									Log.d("ScreenCapture", "get screen map ... 1.2 ..." + "setlayout: w=" + mMapFrame.getWidth() + ",h=" + mMapFrame.getHeight());
									mMapFrame.invalidate();
								}

								mMapFrame.setDrawingCacheEnabled(true);
								Bitmap bTemp = mMapFrame.getDrawingCache();
								if (bTemp != null) {
									mBitmapUI = Bitmap.createBitmap(bTemp);
								}
								mMapFrame.setDrawingCacheEnabled(false);
							}

							synchronized (lock) {
								Log.e("ScreenCapture","Navi screen view notify");
								lock.notify();
							}
						}
					});
				}

				try {
					// The runnable may already have finished; if not, this waits at most 500 ms
					// and then carries on with whatever mBitmapUI holds.
					if (mBitmapUI == null) {
						if (rootView != null) {
							long tmpTotalWait = 500;
							synchronized (lock) {
								Log.e("ScreenCapture","Navi Screen view wait");
								lock.wait(tmpTotalWait);
								Log.e("ScreenCapture","Navi Screen view get");
							}
						}
					}

					// Both the map bitmap and the UI grab are required; if either is missing the
					// call yields false and, with TTS on, speaks a no-data prompt.
					Bitmap bmMapView = CastManager.getInstance(null).getMapBitmap();
					if (bmMapView == null || mBitmapUI == null) {
						Log.d("ScreenCapture","map = null");
						if (SocketServerManager.ttsEnabled) TTSManager.getInstance().speak(new CommTTSInfo(null, "无数据", null));
						bRet = false;
					} else {
						int oWidth = bmMapView.getWidth();
						int oHeight = bmMapView.getHeight();
						int nWidth = 0;
						int nHeight = 0;

						// pad the map to a 2:1 canvas
						if (oWidth > 2 * oHeight) {
							nWidth = oWidth;
							nHeight = oWidth / 2;
						} else {
							nWidth = oHeight * 2;
							nHeight = oHeight;
						}

						Bitmap finalMapImage = Bitmap.createBitmap(nWidth, nHeight, bmMapView.getConfig());
						Canvas canvas = new Canvas(finalMapImage);
						canvas.drawBitmap(bmMapView, (nWidth - bmMapView.getWidth()) / 2, (nHeight - bmMapView.getHeight()) / 2, null);

						if (mBitmapNaviScreen != null) {
							Log.e("ScreenCapture","mBitmapNaviScreen =  " + mBitmapNaviScreen);
							canvas.drawBitmap(mBitmapNaviScreen, (nWidth - mBitmapNaviScreen.getWidth()) / 2, (nHeight - mBitmapNaviScreen.getHeight()) / 2, null);

						}
						Log.e("ScreenCapture","mBitmap =  " + mBitmapUI);
						// The UI grab is drawn last and centred, so it covers the map where the
						// two overlap.
						canvas.drawBitmap(mBitmapUI, (nWidth - mBitmapUI.getWidth()) / 2, (nHeight - mBitmapUI.getHeight()) / 2, null);
						sendBitmap(finalMapImage);
						bRet = true;
						Log.e("ScreenCapture","get screen map ... End");
					}
				} catch (InterruptedException e) {
					bRet = false;
					e.printStackTrace();
				}

			} else {
				//非地图，UI投屏
				if (view == null) view = CastManager.getInstance(null).getNaviView();
				if (view != null) {
					targetView=view;
					// on the main thread: a view in no window (the home view MainActivity takes out of its container) runs no posts of its own
					boolean runnableRet = new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							// Reads targetView, the field set just before posting, rather than the
							// caller's local view.
							View v = targetView;
							Log.e("ScreenCapture", "get screen view 2: " + v);
							if (v != null) {

								ViewGroup.LayoutParams lp = v.getLayoutParams();
								if (CastManager.getInstance(null).isPaused() && (lp.width <= 0)) {
									Log.d("ScreenCapture", "get screen map ... 2.2 ..." + "layout: w=" + lp.width + ",h=" + lp.height);
									if (v.getHeight() < v.getWidth()) {
										lp.width = v.getWidth();
										lp.height = v.getHeight();
									} else {
										lp.width = v.getHeight();
										lp.height = v.getWidth();
									}
									v.setLayoutParams(lp);
									Log.d("ScreenCapture", "get screen map ... 2.2 ..." + "setlayout: w=" + v.getWidth() + ",h=" + v.getHeight());
									v.invalidate();
								}
								if (!v.isAttachedToWindow()) {
									// no window lays it out: measured and laid out at its own size, then drawn as an attached view is
									v.measure(View.MeasureSpec.makeMeasureSpec(lp.width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(lp.height, View.MeasureSpec.EXACTLY));
									v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
								}

								v.setDrawingCacheEnabled(true);
								Bitmap bTemp = v.getDrawingCache();
								// A null or recycled cache leaves mBitmapUI null, which makes
								// captureView return false after its wait.
								if (bTemp != null && !bTemp.isRecycled()) {
									mBitmapUI = Bitmap.createBitmap(bTemp);
									v.setDrawingCacheEnabled(false);
									Log.w("ScreenCapture", "get screen view 2.3: " + mBitmapUI);
								} else {
									v.setDrawingCacheEnabled(false);
									Log.w("ScreenCapture", "get screen view 2.1: " + "null == bTemp");
								}

								synchronized (lock) {
									lock.notify();
								}
							}
						}
					});
					try {
						if (mBitmapUI == null) {
							long tmpTotalWait = 500;
							synchronized (lock) {
								Log.e("ScreenCapture", "ui view wait");
								lock.wait(tmpTotalWait);
								Log.e("ScreenCapture", "ui view get");
							}
						}

						if (mBitmapUI != null) {
							sendBitmap(mBitmapUI);
							bRet=true;
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
						bRet=false;
					}

					// A notify only wakes a thread that is already waiting, so unless the
					// runnable's notify arrives during it, this wait runs its full second and adds
					// about 1 s to each UI capture.
					if(runnableRet) {
						synchronized (lock) {
							try {
								lock.wait(1000);
							} catch (InterruptedException e) {
							}
						}
					} else {
						Log.e("ScreenCapture","post failed !");
					}
				}
			}
		}
		return bRet;
	}

	/**
	 * Scales origin by the smaller of the two factors, so the result fits within nWidth x nHeight
	 * with its aspect ratio kept and bilinear filtering; an input of exactly 480x240 is returned
	 * as is.
	 */
	public static Bitmap scaleBitmap(Bitmap origin, int nWidth, int nHeight) {
		int width = origin.getWidth();
		int height = origin.getHeight();

		if (origin.getHeight()!=240 || origin.getWidth()!=480) {
			Matrix matrix = new Matrix();
			Log.d("ScreenCapture", "getBitmap: [" + width + "," + height + "]");
			float scaleWidth = ((float) nWidth) / width;
			float scaleHeight = ((float) nHeight)/ height;

			float scale = scaleWidth < scaleHeight ? scaleWidth : scaleHeight;
			matrix.postScale(scale, scale);
			return Bitmap.createBitmap(origin, 0, 0, width, height,
					matrix, true);
		} else {
			return origin;
		}
	}
}
