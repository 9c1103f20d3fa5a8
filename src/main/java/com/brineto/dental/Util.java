package com.brineto.dental;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Hashtable;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Crypto, download and file helpers.
 */
public class Util {
	public static final String LOG_TAG = Util.class.getSimpleName();

	// Written in front of the form data before encryption, so a wrong password is always detected.
	private static final String FORM_DATA_MARKER = "FORMDATA:";

	/**
	 * The MD5 digest of the text's UTF-8 bytes; 16 bytes, used as an AES key.
	 */
	public static byte[] getmd5(String text) {
		try {
			return MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public static byte[] encrypt(byte[] key, byte[] data) throws GeneralSecurityException {
		return aes(Cipher.ENCRYPT_MODE, key, data);
	}

	public static byte[] decrypt(byte[] key, byte[] data) throws GeneralSecurityException {
		return aes(Cipher.DECRYPT_MODE, key, data);
	}

	private static byte[] aes(int mode, byte[] key, byte[] data) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(key, "AES"));
		return cipher.doFinal(data);
	}

	/**
	 * The form data file: <dirPath>/formdata/user_<accountID>/<name>.dat
	 */
	private static File formDataFile(String dirPath, String name, int accountID) {
		return new File(dirPath + "/formdata/user_" + accountID + "/" + name + ".dat");
	}

	/**
	 * Encrypts the text with the MD5 of the password and writes it to the form data file,
	 * replacing what was there.
	 */
	public static void encryptFormData(String dirPath, String data, String name, int accountID, String pass)
			throws GeneralSecurityException, IOException {
		File file = formDataFile(dirPath, name, accountID);
		file.getParentFile().mkdirs();

		byte[] encrypted = encrypt(getmd5(pass), (FORM_DATA_MARKER + data).getBytes(StandardCharsets.UTF_8));
		OutputStream out = new FileOutputStream(file);
		try {
			out.write(encrypted);
		} finally {
			out.close();
		}
	}

	/**
	 * Reads back the text that encryptFormData wrote. Returns "" when there is no such file and
	 * throws BadPaddingException when the password is wrong.
	 */
	public static String decryptFormData(String dirPath, String name, int accountID, String pass)
			throws GeneralSecurityException, IOException {
		File file = formDataFile(dirPath, name, accountID);
		if (!file.isFile()) {
			Log.d(LOG_TAG, "No form data at " + file.getPath());
			return "";
		}

		InputStream in = new FileInputStream(file);
		byte[] encrypted;
		try {
			encrypted = readAll(in);
		} finally {
			in.close();
		}
		if (encrypted.length == 0) {
			return "";
		}

		String text = new String(decrypt(getmd5(pass), encrypted), StandardCharsets.UTF_8);
		if (!text.startsWith(FORM_DATA_MARKER)) {
			throw new BadPaddingException("Wrong password for " + file.getName());
		}
		return text.substring(FORM_DATA_MARKER.length());
	}

	/**
	 * Downloads the url into <dirPath>/<name>.<ext>. The server's extension may come with or
	 * without its dot. A failed download is logged and leaves no file, so the rest of an update
	 * goes on.
	 */
	public static void downloadAndSaveFile(String url, String name, String ext, String dirPath) {
		download(url, new File(dirPath, name + (ext.equals("") || ext.startsWith(".") ? ext : "." + ext)));
	}

	/**
	 * Downloads the url into <dirPath>/<name><ext>; ext has its dot (".zip").
	 */
	public static void downloadAndSave(String url, String name, String ext, String dirPath) {
		download(url, new File(dirPath, name + ext));
	}

	private static void download(String url, File file) {
		Log.d(LOG_TAG, "Download " + url + " to " + file.getPath());
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			int code = conn.getResponseCode();
			if (code < 200 || code > 299) {
				throw new IOException("HTTP " + code);
			}

			file.getParentFile().mkdirs();
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(file);
			try {
				copy(in, out);
			} finally {
				out.close();
				in.close();
			}
		} catch (Exception e) {
			Log.d(LOG_TAG, "Download failed: " + url + ": " + e.getMessage());
			file.delete();
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * Deletes everything inside the folder and keeps the folder.
	 */
	public static void deleteFilesInDir(String dirPath) throws IOException {
		File[] files = new File(dirPath).listFiles();
		if (files == null) {
			return;
		}
		for (File f : files) {
			if (f.isDirectory()) {
				deleteDir(f);
			} else if (!f.delete()) {
				throw new IOException("Could not delete " + f.getPath());
			}
		}
	}

	/**
	 * Deletes the folder and everything in it. A folder that does not exist is left alone.
	 */
	public static void deleteDir(File dir) throws IOException {
		if (!dir.exists()) {
			return;
		}
		if (dir.isDirectory()) {
			deleteFilesInDir(dir.getAbsolutePath());
		}
		if (!dir.delete()) {
			throw new IOException("Could not delete " + dir.getPath());
		}
	}

	/**
	 * Splits a full name at its first space: "FirstName" and "LastName" ("" when there is no space).
	 */
	public static Hashtable<String, String> fullNameToObject(String fullName) {
		String name = (fullName == null) ? "" : fullName.trim();
		int space = name.indexOf(' ');

		Hashtable<String, String> names = new Hashtable<String, String>();
		names.put("FirstName", (space < 0) ? name : name.substring(0, space));
		names.put("LastName", (space < 0) ? "" : name.substring(space + 1).trim());
		return names;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		copy(in, out);
		return out.toByteArray();
	}

	public static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
	}
}
