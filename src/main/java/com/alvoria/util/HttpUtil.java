package com.alvoria.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.widget.Toast;

import com.alvoria.activity.R;
import com.alvoria.model.Setting;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * HTTP访问：GET、表单POST和带文件的multipart POST。一个实例同时只做一个请求，可以从别的线程中断。
 */
public class HttpUtil {
	private static final String TAG = "HttpUtil";
	private static final String BOUNDARY = "----alvoria-form-boundary";

	private volatile HttpURLConnection mConnection = null;

	public HttpUtil() {
	}

	/**
	 * GET请求，返回内容；失败或被中断时返回null
	 */
	public String get(Context context, String strUrl) {
		byte[] data = getBytes(context, strUrl);
		return data == null ? null : new String(data, java.nio.charset.StandardCharsets.UTF_8);
	}

	/**
	 * GET请求，返回原始字节（用于图片）
	 */
	public byte[] getBytes(Context context, String strUrl) {
		return request(strUrl, null, null);
	}

	/**
	 * POST请求。filePath为空时以表单发送fields，否则以multipart发送fields和文件（字段名fileKey）
	 */
	public String post(Context context, String strUrl, Map<String, String> fields, String fileKey, String filePath) {
		byte[] body;
		String contentType;
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			if (filePath == null) {
				contentType = "application/x-www-form-urlencoded";
				StringBuilder sb = new StringBuilder();
				if (fields != null) {
					for (Map.Entry<String, String> e : fields.entrySet()) {
						if (sb.length() > 0) {
							sb.append('&');
						}
						sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
								.append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
					}
				}
				out.write(sb.toString().getBytes("UTF-8"));
			} else {
				contentType = "multipart/form-data; boundary=" + BOUNDARY;
				if (fields != null) {
					for (Map.Entry<String, String> e : fields.entrySet()) {
						out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + e.getKey()
								+ "\"\r\n\r\n" + (e.getValue() == null ? "" : e.getValue()) + "\r\n").getBytes("UTF-8"));
					}
				}
				File file = new File(filePath);
				out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + fileKey
						+ "\"; filename=\"" + file.getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n")
						.getBytes("UTF-8"));
				FileInputStream in = new FileInputStream(file);
				try {
					copy(in, out);
				} finally {
					in.close();
				}
				out.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
			}
			body = out.toByteArray();
		} catch (IOException e) {
			Log.e(TAG, "post", e);
			return null;
		}
		byte[] data = request(strUrl, body, contentType);
		return data == null ? null : new String(data, java.nio.charset.StandardCharsets.UTF_8);
	}

	private byte[] request(String strUrl, byte[] body, String contentType) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(strUrl).openConnection();
			mConnection = conn;
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			conn.setRequestProperty("Accept-Encoding", "gzip");
			if (body != null) {
				conn.setDoOutput(true);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type", contentType);
				conn.setFixedLengthStreamingMode(body.length);
				OutputStream os = conn.getOutputStream();
				os.write(body);
				os.close();
			}
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = conn.getInputStream();
			if ("gzip".equalsIgnoreCase(conn.getContentEncoding())) {
				in = new GZIPInputStream(in);
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try {
				copy(in, out);
			} finally {
				in.close();
			}
			return out.toByteArray();
		} catch (IOException e) {
			if (Setting.getInstance().isDebug()) {
				Log.e(TAG, "request " + strUrl, e);
			}
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
			mConnection = null;
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
	}

	/**
	 * 中断正在进行的请求
	 */
	public void abort() {
		HttpURLConnection conn = mConnection;
		if (conn != null) {
			conn.disconnect();
		}
	}

	/**
	 * 有网络连接时返回1，否则返回-1
	 */
	public static int checkNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return (info != null && info.isConnected()) ? 1 : -1;
	}

	/**
	 * 同checkNetworkAvailable，没有网络时提示用户
	 */
	public static int checkNetworkAndHint(Context context) {
		int result = checkNetworkAvailable(context);
		if (result < 0) {
			Toast.makeText(context, R.string.network_unavailable, Toast.LENGTH_SHORT).show();
		}
		return result;
	}
}
