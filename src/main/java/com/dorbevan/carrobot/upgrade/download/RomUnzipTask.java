/*
 * Verifies the downloaded package's MD5 through the UpgradeManager singleton, then extracts each
 * non-directory zip entry into one destination directory, reporting start, progress, completion
 * and errors to a DownloadListener. Extraction makes two passes over the archive: the first only
 * reads entries to sum their uncompressed bytes, and the second writes the files and reports a
 * running count against that total. cancel() nulls the listener field and sets a flag that unzipTo
 * checks between the passes and between buffer reads.
 */
package com.dorbevan.carrobot.upgrade.download;

import android.text.TextUtils;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class RomUnzipTask implements Runnable
{
	private UpgradeInfo info;
	private boolean cancelled = false;
	private String destDir;
	DownloadListener listener;

	/**
	 * An empty path makes the directory part of filePath, with its trailing slash, the
	 * destination: "/a/b/rom.zip" gives "/a/b/". If filePath has no slash past index 0, destDir
	 * stays null and run() reports error 0.
	 */
	public RomUnzipTask(UpgradeInfo fileinfo, DownloadListener uiListener, String path)
	{
		this.listener = uiListener;
		info = fileinfo;
		if (TextUtils.isEmpty(path))
		{
			if (info.filePath.lastIndexOf('/') > 0)
				destDir = info.filePath.substring(0, info.filePath.lastIndexOf('/') + 1);
		}
		else
		{
			destDir = path;
		}
	}

	public synchronized void cancel()
	{
		listener = null;
		if (!cancelled)
			cancelled = true;
	}

	@Override
	public void run()
	{
		if (info != null && !TextUtils.isEmpty(info.filePath) && !TextUtils.isEmpty(destDir))
		{
			// A failed check has already been reported by verifyFileMd5, and this adds a second
			// onError(0).
			if (!UpgradeManager.getInstance().verifyFileMd5(info))
			{
				if (listener != null)
					listener.onError(0);
			}
			else
			{
				File packagefile = new File(info.filePath);
				if (!packagefile.exists())
				{
					if (listener != null)
						listener.onError(0);
				}
				else
				{
					if (listener != null)
						listener.onUnzipStart();
					// The listener value read here is passed in, so progress still reaches it
					// after a concurrent cancel() nulls the field.
					boolean success = unzipTo(destDir, packagefile, listener);
					if (success && listener != null)
						listener.onUnzipComplete();
				}
			}
		}
		else
		{
			cancelled = true;
			if (listener != null)
				listener.onError(0);
		}
	}

	private boolean unzipTo(String destDir, File packagefile, DownloadListener listener)
	{
		long total = 0;
		ZipInputStream ins = null;
		long unzipedCounts = 0;
		ZipEntry en;
		if (listener != null)
		{
			try
			{
				ins = new ZipInputStream(new FileInputStream(packagefile));
				// The first pass runs only with a listener and leaves total at 0 otherwise.
				// Reading each entry to its end is what yields its uncompressed size.
				while ((en = ins.getNextEntry()) != null)
				{
					if (!en.isDirectory())
					{
						byte[] sizeBuffer = new byte[16 * 1024];
						int n;
						while ((n = ins.read(sizeBuffer)) > 0)
							total += n;
					}
				}
			}
			catch (FileNotFoundException e)
			{
				e.printStackTrace();
				listener.onError(0);
				return false;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				listener.onError(0);
				return false;
			}
			finally
			{
				closeQuietly(ins);
			}
		}
		// Cancel-time errors go through this.listener, which cancel() has already set to null.
		if (!cancelled)
		{
			int count = 0;
			byte[] buffer = new byte[16 * 1024];
			FileOutputStream out = null;
			ins = null;
			try
			{
				ins = new ZipInputStream(new FileInputStream(packagefile));
				while ((en = ins.getNextEntry()) != null)
				{
					if (en.isDirectory())
						continue;
					// Folders inside the archive are flattened to base names ("fw/update.img"
					// becomes "update.img"), so entries sharing a base name overwrite each other.
					// destDir must end in a slash.
					String filename = en.getName().substring(en.getName().lastIndexOf("/") + 1, en.getName().length());
					// Closes the previous entry's file before the next one is opened; the finally
					// block closes the last.
					closeQuietly(out);
					out = new FileOutputStream(destDir + filename);
					while ((count = ins.read(buffer)) > 0)
					{
						if (cancelled)
						{
							if (this.listener != null)
								this.listener.onError(0);
							return false;
						}
						unzipedCounts += count;
						out.write(buffer, 0, count);
						listener.onUnzipProgress(total, unzipedCounts);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				e.printStackTrace();
				listener.onError(0);
				return false;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				listener.onError(0);
				return false;
			}
			finally
			{
				closeQuietly(out);
				closeQuietly(ins);
			}
			return true;
		}
		else
		{
			if (this.listener != null)
				this.listener.onError(0);
			return false;
		}
	}

	/**
	 * Returns false only when close() throws; a null target counts as success.
	 */
	private boolean closeQuietly(Closeable target)
	{
		try
		{
			if (target != null)
			{
				target.close();
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return false;
		}
		return true;
	}
}
