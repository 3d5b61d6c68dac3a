/*
 * Stand-in for the cjtx network framework: blocking file download and upload over
 * HttpURLConnection, for worker threads.
 */
package com.cjtx.framework.net.volley;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class HttpClientSync {

	private static final int TIMEOUT_MS = 30000;
	private static final int BUFFER_SIZE = 8192;
	private static final String FILE_PREFIX = "knock_video_";

	public HttpClientSync(Context context) {
	}

	/**
	 * GETs url and saves the body as knock_video_ + name in the external storage directory.
	 * Returns true only when the reply was HTTP 200 and the whole file was saved.
	 */
	public boolean download(String url, String name) {
		HttpURLConnection conn = null;
		File target = new File(Environment.getExternalStorageDirectory().getPath() + "/"
				+ FILE_PREFIX + name);
		File temp = new File(target.getPath() + ".part");
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT_MS);
			conn.setReadTimeout(TIMEOUT_MS);
			conn.setRequestMethod("GET");
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return false;
			}
			File dir = target.getParentFile();
			if (dir != null && !dir.exists()) {
				dir.mkdirs();
			}
			InputStream in = conn.getInputStream();
			try {
				OutputStream out = new FileOutputStream(temp);
				try {
					copy(in, out);
				} finally {
					out.close();
				}
			} finally {
				in.close();
			}
			if (target.exists() && !target.delete()) {
				return false;
			}
			return temp.renameTo(target);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
			if (temp.exists()) {
				temp.delete();
			}
		}
	}

	/**
	 * POSTs the file at path as multipart/form-data, in one part named "file" with the file's
	 * name. Returns true only when the reply was HTTP 200.
	 */
	public boolean upload(String url, String path) {
		if (path == null) {
			return false;
		}
		File file = new File(path);
		if (!file.isFile()) {
			return false;
		}
		String boundary = "----cjtx" + Long.toHexString(System.currentTimeMillis());
		byte[] head = ("--" + boundary + "\r\n"
				+ "Content-Disposition: form-data; name=\"file\"; filename=\"" + file.getName() + "\"\r\n"
				+ "Content-Type: application/octet-stream\r\n"
				+ "\r\n").getBytes(StandardCharsets.UTF_8);
		byte[] tail = ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT_MS);
			conn.setReadTimeout(TIMEOUT_MS);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			conn.setFixedLengthStreamingMode(head.length + file.length() + tail.length);
			OutputStream out = conn.getOutputStream();
			try {
				out.write(head);
				InputStream in = new FileInputStream(file);
				try {
					copy(in, out);
				} finally {
					in.close();
				}
				out.write(tail);
				out.flush();
			} finally {
				out.close();
			}
			return conn.getResponseCode() == HttpURLConnection.HTTP_OK;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[BUFFER_SIZE];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
	}
}
