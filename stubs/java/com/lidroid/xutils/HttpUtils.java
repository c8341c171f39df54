// Stand-in for the xUtils 2 library, written for this project.
package com.lidroid.xutils;

import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.File;

/** Runs each request on its own background thread over HttpURLConnection. */
public class HttpUtils {
	private int timeout = 15000;

	public HttpUtils() {
	}

	/** Connect and read timeout in milliseconds. */
	public HttpUtils configTimeout(int timeout) {
		this.timeout = timeout;
		return this;
	}

	/** Fetches url and delivers the body, read as UTF-8, as the result. */
	public HttpHandler<String> send(HttpRequest.HttpMethod method, String url, RequestCallBack<String> callBack) {
		return start(new HttpHandler<String>(method, url, null, false, timeout, callBack));
	}

	/** Downloads url into target, resuming with a Range request when autoResume is set. autoRename is ignored. */
	public HttpHandler<File> download(String url, String target, boolean autoResume, boolean autoRename,
			RequestCallBack<File> callBack) {
		return start(new HttpHandler<File>(HttpRequest.HttpMethod.GET, url, target, autoResume, timeout, callBack));
	}

	private static <T> HttpHandler<T> start(HttpHandler<T> handler) {
		Thread worker = new Thread(handler, "HttpUtils");
		worker.setDaemon(true);
		worker.start();
		return handler;
	}
}
