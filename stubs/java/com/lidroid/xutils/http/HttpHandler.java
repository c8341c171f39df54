// Stand-in for the xUtils 2 library, written for this project.
package com.lidroid.xutils.http;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One request, run on a worker thread by HttpUtils. Every callback is posted to the main looper;
 * after cancel() or pause() only onCancelled() is delivered, once.
 */
public class HttpHandler<T> implements Runnable {
	private final HttpRequest.HttpMethod method;
	private final String url;
	private final String target;
	private final boolean autoResume;
	private final int timeout;
	private final RequestCallBack<T> callBack;
	private final Handler main = new Handler(Looper.getMainLooper());
	private volatile boolean cancelled;
	private boolean finished; // main thread only

	/** For HttpUtils: target is null for a text request, else the file to download into. */
	public HttpHandler(HttpRequest.HttpMethod method, String url, String target, boolean autoResume,
			int timeout, RequestCallBack<T> callBack) {
		this.method = method;
		this.url = url;
		this.target = target;
		this.autoResume = autoResume;
		this.timeout = timeout;
		this.callBack = callBack;
	}

	public boolean isCancelled() {
		return cancelled;
	}

	public void cancel() {
		stop();
	}

	public void pause() {
		stop();
	}

	private synchronized void stop() {
		if (cancelled) {
			return;
		}
		// No disconnect here: it would wait for a read that is blocked on a stalled connection.
		// The worker sees the flag after its read and disconnects itself.
		cancelled = true;
		main.post(new Runnable() {
			@Override
			public void run() {
				if (!finished) {
					finished = true;
					callBack.onCancelled();
				}
			}
		});
	}

	@Override
	public void run() {
		post(new Runnable() {
			@Override
			public void run() {
				callBack.onStart();
			}
		}, false);
		HttpURLConnection conn = null;
		try {
			File file = target == null ? null : new File(target);
			long have = file != null && autoResume && file.isFile() ? file.length() : 0;
			conn = (HttpURLConnection) new URL(url).openConnection();
			if (cancelled) {
				return;
			}
			conn.setConnectTimeout(timeout);
			conn.setReadTimeout(timeout);
			conn.setRequestMethod(method.name());
			if (have > 0) {
				conn.setRequestProperty("Range", "bytes=" + have + "-");
			}
			int code = conn.getResponseCode();
			if (have > 0 && code == 416) { // the file is already complete
				succeed(file);
				return;
			}
			if (code >= 300) {
				fail(new HttpException(code, "HTTP " + code), "HTTP " + code + " " + conn.getResponseMessage());
				return;
			}
			InputStream in = conn.getInputStream();
			try {
				if (file == null) {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					copy(in, out, -1, 0);
					succeed(new String(out.toByteArray(), "UTF-8"));
				} else {
					boolean append = have > 0 && code == 206;
					long start = append ? have : 0;
					long length = conn.getContentLengthLong();
					File parent = file.getAbsoluteFile().getParentFile();
					if (parent != null) {
						parent.mkdirs();
					}
					OutputStream out = new FileOutputStream(file, append);
					try {
						copy(in, out, length < 0 ? -1 : start + length, start);
					} finally {
						out.close();
					}
					succeed(file);
				}
			} finally {
				in.close();
			}
		} catch (Exception e) {
			fail(new HttpException(e), String.valueOf(e.getMessage()));
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/** Copies until the end or a cancel; for downloads reports progress about every 1% (8 KiB at least) and at the end. */
	private void copy(InputStream in, OutputStream out, long total, long current) throws Exception {
		byte[] buf = new byte[8192];
		long step = Math.max(8192, total / 100);
		long last = current;
		int n;
		while (!cancelled && (n = in.read(buf)) != -1 && !cancelled) {
			out.write(buf, 0, n);
			current += n;
			if (target != null && current - last >= step) {
				last = current;
				loading(total, current);
			}
		}
		if (target != null && !cancelled) {
			loading(total, current);
		}
	}

	private void loading(final long total, final long current) {
		post(new Runnable() {
			@Override
			public void run() {
				callBack.onLoading(total, current, false);
			}
		}, false);
	}

	@SuppressWarnings("unchecked")
	private void succeed(final Object result) {
		post(new Runnable() {
			@Override
			public void run() {
				callBack.onSuccess(new ResponseInfo<T>((T) result));
			}
		}, true);
	}

	private void fail(final HttpException error, final String msg) {
		post(new Runnable() {
			@Override
			public void run() {
				callBack.onFailure(error, msg);
			}
		}, true);
	}

	/** Posts a callback that is dropped once the handler is cancelled or has finished. */
	private void post(final Runnable r, final boolean last) {
		if (cancelled) {
			return;
		}
		main.post(new Runnable() {
			@Override
			public void run() {
				if (finished || cancelled) {
					return;
				}
				if (last) {
					finished = true;
				}
				r.run();
			}
		});
	}
}
