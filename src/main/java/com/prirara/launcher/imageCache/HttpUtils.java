/*
 * Performs a GET and returns the whole body as bytes, or null on any failure; the network check is
 * passed on to HttpTools.
 */
package com.prirara.launcher.imageCache;

import android.content.Context;

import com.prirara.launcher.util.HttpTools;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

public class HttpUtils {

	public static boolean isNetWorkConn(Context context) {
		return HttpTools.isNetWorkConn(context);
	}

	/** GET请求的字节，失败时为null */
	public static byte[] getHttpResult(String url) {
		HttpURLConnection conn = null;
		try {
			// 与Android的HttpURLConnection一样，URL中的中文（如应用名）按UTF-8转义后再发送
			conn = (HttpURLConnection) new URL(new URI(url).toASCIIString()).openConnection();
			// Connecting and reading each time out after 10 seconds, which surfaces as an
			// IOException and so returns null.
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			// Any status other than 200 yields null without reading the body.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			in.close();
			return out.toByteArray();
		} catch (IOException e) {
			return null;
		} catch (URISyntaxException e) {
			// Thrown for characters that URI rejects, such as a space.
			return null;
		} finally {
			// Disconnects on success and on every failure path.
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
