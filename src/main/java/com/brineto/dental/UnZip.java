package com.brineto.dental;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Extracts a zip file into a folder, creating the folders it needs.
 */
public class UnZip {
	public static final String LOG_TAG = UnZip.class.getSimpleName();

	private final String zipFilePath;
	private final String outputDirPath;

	public UnZip(String zipFilePath, String outputDirPath) {
		this.zipFilePath = zipFilePath;
		this.outputDirPath = outputDirPath;
	}

	/**
	 * Extracts every entry. Entries whose path would leave the output folder are skipped. A zip
	 * file that is not there (its download failed) is logged, not thrown.
	 */
	public void unZipIt() throws IOException {
		if (!new File(zipFilePath).isFile()) {
			Log.d(LOG_TAG, "No zip file at " + zipFilePath);
			return;
		}
		File outDir = new File(outputDirPath).getCanonicalFile();
		outDir.mkdirs();

		ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFilePath));
		try {
			ZipEntry entry;
			while ((entry = zis.getNextEntry()) != null) {
				File target = new File(outDir, entry.getName()).getCanonicalFile();
				if (!target.getPath().startsWith(outDir.getPath() + File.separator)) {
					Log.d(LOG_TAG, "Skipping entry outside the folder: " + entry.getName());
					continue;
				}

				if (entry.isDirectory()) {
					target.mkdirs();
					continue;
				}

				target.getParentFile().mkdirs();
				OutputStream out = new FileOutputStream(target);
				try {
					Util.copy(zis, out);
				} finally {
					out.close();
				}
			}
		} finally {
			zis.close();
		}
		Log.d(LOG_TAG, "Unzipped " + zipFilePath + " to " + outputDirPath);
	}
}
