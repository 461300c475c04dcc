/*
 * Singleton that runs the upgrade flow: requestConfig starts an UpgradeCheckTask, loadConfigInfo
 * copies its result into info, startDownload picks the ROM directory and runs a DownloadTask,
 * startUnzip runs a RomUnzipTask into that directory, and pushUpdateFiles sends the extracted
 * files through SocketClient. info must be loaded before downloading, and startDownload must run
 * before unzip or push because prepareRomDir sets info.filePath. The class is the listener for
 * both tasks and turns each callback into a Message with a fixed what code for the Handler given
 * to setHandler. Download and unzip progress share one field, reset at each phase start.
 */
package com.dorbevan.carrobot.upgrade.download;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.text.TextUtils;

import com.carrobot.android.socketconnect.socket.SocketClient;
import com.dorbevan.aibase.encrypt.MD5Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;

import okhttp3.OkHttpClient;

public class UpgradeManager implements DownloadListener
{
	private static volatile UpgradeManager instance;
	/**
	 * Start of the current retry window for error 4; 0 means no failure yet. startDownload resets
	 * it.
	 */
	static long firstFailTime = 0;
	private Handler handler;
	/**
	 * Last percent sent, so repeated values send no extra message.
	 */
	private int progress;
	protected final String tempSuffix = ".tmp";
	private UpgradeInfo info;
	private OkHttpClient client = new OkHttpClient();
	private DownloadTask downloadTask = null;
	private RomUnzipTask unzipTask = null;
	private UpgradeCheckTask configTask = null;

	public void cancelTasks()
	{
		if (downloadTask != null)
			downloadTask.cancel();
		if (unzipTask != null)
			unzipTask.cancel();
		if (configTask != null)
			configTask.cancel();
		// Dropping the references means loadConfigInfo does nothing until requestConfig runs
		// again.
		downloadTask = null;
		unzipTask = null;
		configTask = null;
	}

	public UpgradeInfo getInfo()
	{
		return info;
	}

	public void loadConfigInfo()
	{
		if (configTask != null)
			synchronized (configTask)
			{
				info = configTask.getInfo();
			}
	}

	public boolean pushUpdateFiles()
	{
		boolean ret = false;
		if (info != null && !TextUtils.isEmpty(info.filePath))
		{
			ArrayList list = new ArrayList();
			// The two files are expected in the package's directory, where startUnzip extracts
			// them.
			String path = info.filePath.substring(0, info.filePath.lastIndexOf("/") + 1);
			list.add(path + "config.txt");
			list.add(path + "update.img");
			try
			{
				// A FileNotFoundException leaves ret false and sends no message.
				ret = SocketClient.getInstance().sendFiles(list);
			}
			catch (FileNotFoundException e)
			{
				e.printStackTrace();
			}
			if (ret)
				handler.sendMessage(handler.obtainMessage(9));
		}
		return ret;
	}

	public boolean startUnzip()
	{
		boolean ret = false;
		if (info != null && !TextUtils.isEmpty(info.filePath))
		{
			if (unzipTask != null)
				unzipTask.cancel();
			// Passes the directory of filePath with its trailing slash, which RomUnzipTask appends
			// file names to.
			String outPath = info.filePath.substring(0, info.filePath.lastIndexOf('/') + 1);
			unzipTask = new RomUnzipTask(info, this, outPath);
			new Thread(unzipTask).start();
			ret = true;
		}
		else
		{
			onError(0);
		}
		return ret;
	}

	public boolean verifyFileMd5(UpgradeInfo fileInfo)
	{
		boolean ret = false;
		// The hash is taken from filePath, but the check requires url and zipName. Each failing
		// branch reports error 0 before returning false.
		if (fileInfo != null && !TextUtils.isEmpty(fileInfo.url) && !TextUtils.isEmpty(fileInfo.zipName))
		{
			String md5 = MD5Util.getFileMD5(new File(fileInfo.filePath));
			if (TextUtils.isEmpty(md5))
			{
				onError(0);
			}
			else if (md5.compareToIgnoreCase(fileInfo.md5) != 0)
			{
				onError(0);
			}
			else
			{
				ret = true;
			}
		}
		else
		{
			onError(0);
		}
		return ret;
	}

	public void startDownload(Context mContext)
	{
		if (info != null && !TextUtils.isEmpty(info.url) && !TextUtils.isEmpty(info.zipName))
		{
			// Requires more than 50 MiB (52,428,800 bytes) free, else error code 3.
			if (!hasEnoughSpace(50 * 1024 * 1024))
			{
				onError(3);
			}
			else if (!prepareRomDir(mContext))
			{
				onError(0);
			}
			else
			{
				firstFailTime = 0;
				if (downloadTask != null)
					downloadTask.cancel();
				downloadTask = new DownloadTask(info, this, client);
				// The prepared message (what 3) is queued before the thread starts, so it precedes
				// any message from the task.
				notifyPrepared();
				new Thread(downloadTask).start();
			}
		}
		else
		{
			onError(0);
		}
	}

	public static boolean hasEnoughSpace(long bytes)
	{
		// Only external storage is checked; if it is not mounted the result is false.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			StatFs stat = new StatFs(Environment.getExternalStorageDirectory() + "/");
			long blockSize = stat.getBlockSize();
			long blocks = stat.getAvailableBlocks();
			if (blocks * blockSize > bytes)
			{
				return true;
			}
		}
		return false;
	}

	private boolean prepareRomDir(Context mContext)
	{
		boolean ret = false;
		int index = info.zipName.lastIndexOf("/");
		if (index < 0)
			index = -1;
		// Keeps only the last path segment: "roms/x.zip" becomes "x.zip".
		String fileName = info.zipName.substring(index + 1);
		String dirStr = "";
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			dirStr = Environment.getExternalStorageDirectory() + "/carrobotUpgrade/rom/";
		}
		else
		{
			dirStr = mContext.getFilesDir().getAbsolutePath() + "/carrobotUpgrade/rom/";
		}
		File dir = new File(dirStr);
		if (dir.exists() || dir.mkdirs())
		{
			info.filePath = dirStr + fileName;
			ret = true;
		}
		return ret;
	}

	// Parses "..._V<major>_<minor>" into {major, minor}; both are 0 on failure
	public int[] parseVersion(String version)
	{
		int[] ver = new int[2];
		try
		{
			// Only the last two "_" tokens are used: "ABC_V12_3" splits into three, the minor is
			// parsed from "3" and the major from "12" after the 'V', giving {12, 3}.
			String[] strs = version.split("_");
			if (strs.length - 2 > 0)
			{
				String sub = strs[(strs.length - 2) + 1];
				ver[1] = Integer.parseInt(sub);
			}
			else
			{
				ver[1] = 0;
			}
			if (!TextUtils.isEmpty(strs[strs.length - 2]))
			{
				String binVer = strs[strs.length - 2];
				int index = binVer.indexOf('V');
				int v = Integer.parseInt(binVer.substring(index + 1, binVer.length()));
				ver[0] = v;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			ver[0] = 0;
			ver[1] = 0;
		}
		return ver;
	}

	public void requestConfig(String version)
	{
		if (configTask != null)
			configTask.cancel();
		// An empty version sends what 0 with arg1 2 and starts no request.
		if ("".equalsIgnoreCase(version))
		{
			if (handler != null)
			{
				Message msg = new Message();
				msg.what = 0;
				msg.arg1 = 2;
				handler.sendMessage(msg);
			}
		}
		else
		{
			int[] versionInts = parseVersion(version);
			// {12, 3} becomes "12_3" for the query.
			String liteVerStr = versionInts[0] + "_" + versionInts[1];
			String url = "http://upgrade.vendor.example/upgrade/update_apks/v1/lite_conf?&lite_ver=" + liteVerStr;
			configTask = new UpgradeCheckTask(this, client, url);
			new Thread(configTask).start();
		}
	}

	public void setHandler(Handler handle)
	{
		handler = handle;
	}

	public static UpgradeManager getInstance()
	{
		if (instance == null)
		{
			synchronized (UpgradeManager.class)
			{
				instance = new UpgradeManager();
			}
		}
		return instance;
	}

	/**
	 * Uses the same directory choice as prepareRomDir and deletes only its direct entries.
	 */
	public void clearRomDir(Context context)
	{
		String dirStr = "";
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			dirStr = Environment.getExternalStorageDirectory() + "/carrobotUpgrade/rom/";
		}
		else
		{
			dirStr = context.getFilesDir().getAbsolutePath() + "/carrobotUpgrade/rom/";
		}
		File dir = new File(dirStr);
		if (dir != null && dir.exists())
		{
			File[] files = dir.listFiles();
			if (files != null && files.length > 0)
				for (File file : files)
				{
					if (file != null && file.exists())
						file.delete();
				}
		}
	}

	@Override
	public void onStart()
	{
		progress = 0;
		if (handler != null)
			handler.sendMessage(handler.obtainMessage(1));
	}

	@Override
	public void onFinish()
	{
		if (handler != null)
			handler.sendMessage(handler.obtainMessage(2));
	}

	public void notifyPrepared()
	{
		progress = 0;
		if (handler != null)
			handler.sendMessage(handler.obtainMessage(3));
	}

	@Override
	public void onProgress(long total, long current)
	{
		// Scales to 0..50: total 200 and current 100 give 25.
		int percent = (int) (50 * current / total);
		if (percent != progress)
		{
			progress = percent;
			if (handler != null)
			{
				Message msg = handler.obtainMessage(4);
				msg.arg1 = progress;
				handler.sendMessage(msg);
			}
		}
	}

	@Override
	public void onComplete()
	{
		if (handler != null)
			handler.sendMessage(handler.obtainMessage(5, Integer.valueOf(100)));
	}

	@Override
	public void onUnzipStart()
	{
		progress = 0;
		if (handler != null)
			handler.sendMessage(handler.obtainMessage(6));
	}

	@Override
	public void onUnzipProgress(long total, long current)
	{
		int percent = (int) (50 * current / total);
		if (percent != progress)
		{
			progress = percent;
			if (handler != null)
			{
				Message msg = handler.obtainMessage(7);
				msg.arg1 = progress;
				handler.sendMessage(msg);
			}
		}
	}

	@Override
	public void onUnzipComplete()
	{
		if (handler != null)
		{
			Message msg = handler.obtainMessage(8);
			msg.arg1 = 100;
			handler.sendMessage(msg);
		}
	}

	@Override
	public void onError(int errorCode)
	{
		switch (errorCode)
		{
			// A failure at 0 ms and another at 31,000 ms: the first restarts the download with the
			// same info, the second is past 30000 ms and falls through to default, which reports
			// code 4.
			case 4:
			{
				// download failures are retried for up to 30 seconds
				if (firstFailTime == 0)
				{
					firstFailTime = System.currentTimeMillis();
				}
				long time = System.currentTimeMillis() - firstFailTime;
				if (time < 30000)
				{
					if (downloadTask != null)
						downloadTask.cancel();
					if (info != null && client != null)
					{
						downloadTask = new DownloadTask(info, this, client);
						new Thread(downloadTask).start();
					}
					else if (handler != null)
					{
						handler.sendMessage(handler.obtainMessage(0, errorCode, 0));
					}
					break;
				}
			}
			default:
				if (handler != null)
					handler.sendMessage(handler.obtainMessage(0, errorCode, 0));
		}
	}
}
