/*
 * Serves as the base for a byte cache kept in files, where subclasses supply the mapping from key
 * to stored file name and their own init and close steps. initCache must run before any file
 * method, because prepareCacheDir is what sets dir. Each stored name goes in a subdirectory named
 * after its first two characters, so a name "ab12" is stored at dir/ab/ab12. Files that still sit
 * flat in dir are moved into their subdirectory when they are next looked up, and these moves are
 * throttled by a shared timestamp.
 */
package com.jalvedex.base;

import android.content.Context;
import android.os.Environment;

import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.SysUtils;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

public abstract class StorageCache {

	protected Context context;
	protected String cacheDirName;
	protected File dir;
	protected boolean closed;

	/**
	 * Time of the last move attempt; getKeyFile uses it to allow at most one move per interval.
	 */
	private long lasttime = 0;
	
	final static int interval = 50; // 50 milliseconds
	
	protected StorageCache(String cacheDirName, Context context) {
		super();
		this.closed = true;
		this.cacheDirName = cacheDirName;
		this.context = context;
	}

	public Context getContext() {
		return context;
	}

	public String getCacheDirName() {
		return cacheDirName;
	}
	
	public @NonNull File getCacheDir() {
		return dir;
	}

	/**
	 * closed is cleared even when setup fails. doInitCache is not called at all if the directory
	 * does not exist.
	 */
	public boolean initCache() {
		prepareCacheDir();
		closed = false;
		return IOUtils.exist(dir) && doInitCache();
	}

	public boolean clearCache() {
		IOUtils.clearDir(dir);
		return true;
	}

	/**
	 * Resolving the key goes through getKeyFile, which may first move an old flat file into place
	 * before this write replaces its contents.
	 */
	public boolean saveBytesWithKey(String key, byte[] data) {
		File file = getCacheFile(key);
		IOUtils.mkdirs(file);
		return IOUtils.writeBytesToFile(file, data);
	}
	
	/**
	 * The name must be at least two characters long, or substring throws. If a flat file is found
	 * within 50 ms of the last move attempt, the flat file is returned as it is and is not moved.
	 */
	private File getKeyFile(String md5) {
		String subKey = md5.substring(0, 2);
		File oldFile = new File(dir,md5);
		File subDir = new File(dir, subKey);
		File newFile = new File(subDir, md5);
		if(oldFile.exists() && !newFile.exists() && oldFile.isFile()) {
			if(System.currentTimeMillis() - lasttime < interval) {
				return oldFile;
			}
			if(LogUtils.D) {
				LogUtils.w("oldFile is file, copy to newfile old %s new %s", oldFile.getAbsolutePath(), newFile.getAbsolutePath());
			}
			try {
				InputStream is = new FileInputStream(oldFile);
				// The old file is deleted only once the copy has been written. If it can't be
				// opened or copied, it stays in place and in use until the next try.
				if(IOUtils.writeStreamToFile(newFile, is)) {
					IOUtils.deleteFile(oldFile);
					if(LogUtils.D) {
						LogUtils.d("delete file %s", oldFile.getAbsolutePath());
					}
				} else {
					// When the copy fails, the partial new file is removed and the caller is given
					// the old file instead.
					IOUtils.deleteFile(newFile);
					newFile = oldFile;
				}
			} catch (FileNotFoundException e) {
				LogUtils.e(e, "get cache file error key = %s", md5);
			}
			// This runs after a failed open as well, so the throttle counts from each attempt,
			// whether or not it succeeded.
			lasttime = System.currentTimeMillis();
		}
		return newFile;	
	}

	public File getCacheFile(String key) {
		String md5 = keyToStoreName(key);
		return getKeyFile(md5);
	}

	public File getRelativeFile(String path) {
		return new File(dir.getAbsolutePath() + "/" + path);
	}

	/**
	 * Drops the cache dir path and the separator after it: with dir "/sdcard/c", the file
	 * "/sdcard/c/ab/abc" gives "ab/abc". A null file gives "".
	 */
	public String getUriPath(File file) {
		return file == null ? "" : file.getAbsolutePath().substring(dir.getAbsolutePath().length() + 1);
	}

	public @CheckForNull byte[] loadBytesWithKey(String key) {
		return IOUtils.dataFromFile(getCacheFile(key));
	}

	public void close() {
		doClose();
		closed = true;
	}

	/**
	 * Uses external storage when SysUtils reports it writable, and otherwise a private app
	 * directory from Context.getDir. Only a warning is logged if the directory still does not
	 * exist, so initCache has to check for it.
	 */
	protected void prepareCacheDir() {
		if (SysUtils.EXTERNAL_STORAGE_WRITABLE) {
			dir = new File(Environment.getExternalStorageDirectory(), cacheDirName);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			LogUtils.i("cache dir in external storage");
		} else {
			dir = context.getDir(cacheDirName, Context.MODE_PRIVATE);
			LogUtils.i("cache dir in phone storage");
		}
		if (!dir.exists()) {
			LogUtils.w("cache dir %s, doesn't exist", dir);
		}
	}

	protected abstract String keyToStoreName(String key);

	public abstract boolean isInAssets(String filename);

	protected abstract boolean doInitCache();

	protected abstract void doClose();

}
