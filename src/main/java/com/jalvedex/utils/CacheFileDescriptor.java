package com.jalvedex.utils;

import android.content.res.AssetFileDescriptor;

import com.jalvedex.Papaya;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * A cache entry: a downloaded file, or an asset bundled with the app (read through the app's
 * AssetManager).
 */
public class CacheFileDescriptor extends PPYFileDescriptor {

	public CacheFileDescriptor(File file) {
		super(file);
	}

	public CacheFileDescriptor(String assetName) {
		super(assetName);
	}

	public InputStream openInput() {
		return openInput(Papaya.getApplicationContext().getAssets());
	}

	/**
	 * Size in bytes, -1 when it can't be read.
	 */
	public int length() {
		if (file != null) {
			return file.exists() ? (int) file.length() : -1;
		}
		try {
			AssetFileDescriptor afd = Papaya.getApplicationContext().getAssets().openFd(assetName);
			int n = (int) afd.getLength();
			afd.close();
			return n;
		} catch (IOException e) {
			// a compressed asset has no descriptor: count its bytes
			byte[] data = IOUtils.dataFromStream(openInput());
			return data == null ? -1 : data.length;
		}
	}

	/**
	 * Deletes the cached file. A bundled asset can't be removed.
	 */
	public boolean remove() {
		return file != null && file.delete();
	}
}
