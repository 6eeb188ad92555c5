package com.jalvedex.utils;

import android.content.res.AssetManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Names a readable file: either a file on disk or an asset of the app.
 */
public class PPYFileDescriptor {
	protected final File file;
	protected final String assetName;

	public PPYFileDescriptor(String assetName) {
		this.file = null;
		this.assetName = assetName;
	}

	protected PPYFileDescriptor(File file) {
		this.file = file;
		this.assetName = null;
	}

	/**
	 * Opens the file, or the asset through assets; null when it can't be opened.
	 */
	public InputStream openInput(AssetManager assets) {
		try {
			if (file != null) {
				return new FileInputStream(file);
			}
			return assets.open(assetName);
		} catch (IOException e) {
			LogUtils.w(e, "Failed to open %s", this);
			return null;
		}
	}

	@Override
	public String toString() {
		return file != null ? file.getPath() : "asset:" + assetName;
	}
}
