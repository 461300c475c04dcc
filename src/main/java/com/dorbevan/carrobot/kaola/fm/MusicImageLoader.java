/*
 * Wraps the Universal Image Loader singleton to show music cover images cropped to a square and
 * rounded. init must set the context and configure the library before loadImage can show the
 * default cover. loadImage stores the requested size in a shared field, and RoundBitmapDisplayer
 * reads that field when the bitmap is finally displayed. release tears the library down again.
 */
package com.dorbevan.carrobot.kaola.fm;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.dorbevan.aibase.common.BitmapUtil;
import com.dorbevan.carrobot.LauncherApplication;
import com.dorbevan.carrobot.R;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

/**
 * 描述：音乐图片加载和圆角处理
 */
public class MusicImageLoader {
	/**
	 * Eager singleton. context stays null until init runs, so loadImage with an empty url needs
	 * init to have been called first.
	 */
	private static MusicImageLoader instance = new MusicImageLoader();
	private static String logTag = "MusicImageLoader";
	/**
	 * Built in init and stays null until then.
	 */
	private DisplayImageOptions displayOptions;
	private Context context;
	/**
	 * Shared by every load. display reads whatever the most recent loadImage call stored, not the
	 * size given with the image being shown.
	 */
	private int roundSize;

	public static MusicImageLoader getInstance() {
		return instance;
	}

	/**
	 * Configures the library with lowered thread priority, a single memory-cached size per image,
	 * disk files named by MD5 hash within a 50 MB cap, and LIFO queueing so the newest request
	 * runs first. Every displayed image is cached in memory and on disk, decoded as RGB_565 and
	 * passed through RoundBitmapDisplayer.
	 */
	public void init(Context context) {
		this.context = context;
		ImageLoaderConfiguration configuration = new ImageLoaderConfiguration.Builder(context).threadPriority(Thread.NORM_PRIORITY - 2).denyCacheImageMultipleSizesInMemory().diskCacheFileNameGenerator(new Md5FileNameGenerator()).diskCacheSize(50 * 1024 * 1024) // 50 Mb
				.tasksProcessingOrder(QueueProcessingType.LIFO).build();
		ImageLoader.getInstance().init(configuration);
		displayOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).displayer(new RoundBitmapDisplayer()).bitmapConfig(Bitmap.Config.RGB_565).build();
		Log.i(logTag, "is init already");
	}

	public void loadImage(ImageView image, String url, int roundSize) {
		Log.i(logTag, "ask load image, url:" + url);
		this.roundSize = roundSize;
		if (TextUtils.isEmpty(url)) {
			if(image != null) image.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_music_default)); return;
		}
		// Initialises lazily with the application context, then checks again and falls back to the
		// default cover if setup still did not take.
		if (!ImageLoader.getInstance().isInited()) {
			init(LauncherApplication.getAppContext());
		}
		if (!ImageLoader.getInstance().isInited()) {
			if(image != null) image.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_music_default)); return;
		}
		// The listener puts the default cover up when loading starts and again on failure.
		// Completion needs nothing, because the displayer has already set the rounded bitmap.
		ImageLoader.getInstance().displayImage(url, image, displayOptions, new SimpleImageLoadingListener() {
			@Override
			public void onLoadingStarted(String imageUri, View view) {
				((ImageView) view).setImageDrawable(context.getResources().getDrawable(R.drawable.ic_music_default));
			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				if (view != null) {
					((ImageView) view).setImageDrawable(context.getResources().getDrawable(R.drawable.ic_music_default));
				}
			}

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			}
		}, null);
	}

	/**
	 * Inner rather than static so it can read the outer roundSize. It accepts only ImageViewAware
	 * targets and throws for anything else.
	 */
	public class RoundBitmapDisplayer implements BitmapDisplayer {

		@Override
		public void display(Bitmap bitmap, ImageAware imageAware, LoadedFrom from) {
			if (imageAware instanceof ImageViewAware) {
				imageAware.setImageBitmap(cropRound(bitmap, roundSize));
			} else {
				throw new IllegalArgumentException("ImageAware should wrap ImageView. ImageViewAware is expected.");
			}
		}

	}

	/**
	 * extractThumbnail scales and centre-crops to a roundSize square, so 120 gives a 120 by 120
	 * bitmap, before BitmapUtil.toRoundBitmap converts it.
	 */
	public Bitmap cropRound(Bitmap bitmap, int roundSize) {
		return BitmapUtil.toRoundBitmap(ThumbnailUtils.extractThumbnail(bitmap, roundSize, roundSize));
	}

	/**
	 * Does nothing when the library was never initialised. Afterwards, a later loadImage goes
	 * through its isInited check again and may call init.
	 */
	public void release() {
		if (ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().clearMemoryCache();
			ImageLoader.getInstance().destroy();
		}
	}

}
