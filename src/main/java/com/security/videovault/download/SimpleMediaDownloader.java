/*
 * Downloads a task's whole file into its temp path with no Range header and no appending, and
 * reports to an HlsDownloader store instead of a DownloadManager. A request is skipped when the
 * file already matches the total size recorded earlier. A request is also cancelled in
 * onPreProcessResponse when the file matches the response's Content-Length. Handler callbacks
 * drive the store's onTick, onSegmentStatus, updateCurrentSegment and finishTask, and failures
 * other than 403 and 404 repost retryRunnable after three seconds. Unlike the parent,
 * startDownload makes no network or permission checks, and setStore and setTask must be called
 * before start.
 */
package com.security.videovault.download;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.CookieManager;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.ResponseHandlerInterface;
import com.security.videovault.application.VideoVaultApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import model.DownloadTask2;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.message.BasicHeader;

import app.media2.FileStorage;
import app.media2.NetworkHelper;

public class SimpleMediaDownloader extends MediaDownloader {
	/**
	 * Receives every status report and tick; startDownload returns without a request while it is
	 * null.
	 */
	private HlsDownloader store = null;

	/**
	 * Separate from the parent's private method of the same name, so the callbacks here report to
	 * the store.
	 */
	private void reportState(int state, long realsize) {
		store.onSegmentStatus(state, realsize, task.getId(), task.getIndex());
	}

	@Override
	public DownloadTask2 getTask() {
		return task;
	}

	/**
	 * Sends tick 4 only when the task's status is 1, 5 or 7, the codes reported on start, progress
	 * and retry. It then cancels the request, reports state 4 and drops any pending retry.
	 */
	@Override
	public void stop() {
		if (task.getStatus() == 1 || task.getStatus() == 5 || task.getStatus() == 7) {
			store.onTick(4);
		}

		client.cancelAllRequests(true);
		reportState(4, 0);
		handler.removeCallbacks(retryRunnable);
	}

	/**
	 * Distinct from the parent's startRunnable, so stop and cancel here remove this runnable; it
	 * runs the overridden startDownload.
	 */
	private final Runnable retryRunnable = this::startDownload;
	
	@Override
	protected void startDownload() {
		retryScheduled = false;

		if (task == null) {
			return;
		}

		if (store == null) {
			return;
		}

		if (TextUtils.isEmpty(task.getUrl()) || TextUtils.isEmpty(task.getFileName())) {
			return;
		}

		cancelled = false;

		File fileOrDirectory;

		fileOrDirectory = new File(FileStorage.getInstance(context).getTempFilePath(task.getTaskId(), task.getFileName(), !TextUtils.isEmpty(task.getParentKey())));

		// A total size stored by an earlier response lets a finished file be reported done without
		// any request.
		if (task.getTotalBytes() > 0) {
			if (fileOrDirectory.exists() && fileOrDirectory.length() == task.getTotalBytes()) {
				task.setDownloaded(task.getTotalBytes());
				store.onTick(2);
				reportState(2, 0);
				store.updateCurrentSegment(task.getId());

				return;
			}
		}

		List<Header> headers = new ArrayList<>();

		String cookie = "";

		// Cookies are looked up only when hasCookieHeader returns false for the task's headers.
		if (!VideoVaultApplication.getInstance().hasCookieHeader(task.getHeaders())) {
			if (!TextUtils.isEmpty(task.getReferer())) {
				cookie = CookieManager.getInstance().getCookie(task.getReferer());

			} else {
				cookie = CookieManager.getInstance().getCookie(task.getUrl());
			}
		}

		if (!TextUtils.isEmpty(cookie)) {
			headers.add(new BasicHeader("Cookie", cookie));
		}

		if (task.getHeaders() != null && task.getHeaders().size() > 0) {
			headers.addAll(task.getHeaders());
		}

		if (!TextUtils.isEmpty(task.getReferer())) {
			headers.add(new BasicHeader("Referer", task.getReferer()));
		}

		Header[] header = headers.toArray(new Header[0]);

		// append is false, so each attempt rewrites the temp file from the start.
		FileAsyncHttpResponseHandler responseHandler = new FileAsyncHttpResponseHandler(fileOrDirectory, false) {

			@Override
			protected byte[] getResponseData(HttpEntity entity) throws IOException {
				if (entity != null) {
					InputStream instream = entity.getContent();
					int total = 0;
					int bytesRead = 0;
					// There is no cap from the task here. A known Content-Length only trims the
					// last buffer and ends the loop, and an unknown length (zero or less) reads
					// the stream to its end.
					long contentLength = entity.getContentLength();

					FileOutputStream buffer = new FileOutputStream(this.getTargetFile(), this.append);
					byte[] tmp = new byte[4096];

					if (instream != null) {
						try {
							while ((bytesRead = instream.read(tmp)) != -1 && !Thread.currentThread().isInterrupted()) {
								total += bytesRead;

								if (total > contentLength && contentLength > 0) {
									buffer.write(tmp, 0, bytesRead-((int) (total-contentLength)));
									total = (int) contentLength;

								} else {
									buffer.write(tmp, 0, bytesRead);
								}

								sendProgressMessage(total, (int) contentLength);

								if (progressPending) {
									getStore(SimpleMediaDownloader.this).updateCurrentSegment(task.getId());
									progressPending = false;
								}

								if (total >= contentLength && contentLength > 0) {
									break;
								}
							}

						} finally {
							AsyncHttpClient.silentCloseInputStream(instream);

							buffer.flush();
							AsyncHttpClient.silentCloseOutputStream(buffer);
						}
					}
				}

				return null;
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
				status = 3;
				lastHttpStatus = statusCode;

				// 403 and 404 delete the file and finish the task with status 3 without a retry.
				if (statusCode == 403 || statusCode == 404) {
					deleteTargetFile();
					store.finishTask(status, task.getId());

				} else {
					retryScheduled = true;
					handler.postDelayed(getRetryRunnable(SimpleMediaDownloader.this), 3*1000);
				}
			}

			@Override
			public void onFinish() {
				if (retryScheduled) {
					return;
				}

				// On failure, sends tick 3 and finishes the task. On success, sends tick 2, then
				// reports the status as a segment state and advances the current segment.
				if (status == 3) {
					store.onTick(3);
					store.finishTask(3, task.getId());

					return;
				}

				if (status == 2) {
					store.onTick(2);
				}

				reportStateOf(SimpleMediaDownloader.this, status, 0);
				store.updateCurrentSegment(task.getId());
			}

			@Override
			public void onPreProcessResponse(ResponseHandlerInterface instance, HttpResponse response) {
				progressPending = true;

				// The last Content-Length header wins, and 0 means none was sent; a non-numeric
				// value makes Long.parseLong throw NumberFormatException.
				Header[] headers = response.getAllHeaders();
				long filesize = 0;

				for (Header header : headers) {
					if ("Content-Length".equalsIgnoreCase(header.getName())) {
						filesize = Long.parseLong(header.getValue());
					}
				}

				task.setTotalBytes(filesize);

				// If the file on disk already has the announced size, the request is cancelled and
				// the segment is reported done before any body is written.
				if (filesize > 0 && fileOrDirectory.exists() && fileOrDirectory.length() == filesize) {
					client.cancelAllRequests(true);
					task.setDownloaded(filesize);
					store.onTick(2);
					reportStateOf(SimpleMediaDownloader.this, 2, 0);
					store.updateCurrentSegment(task.getId());
				}

				// An unknown or zero size deactivates the store.
				if (filesize <= 0) {
					store.deactivate();
				}
			}

			@Override
			public void onProgress(int read, int total) {
				task.setDownloaded(read);
				// Reports only this response's bytes, because nothing is resumed.
				reportStateOf(SimpleMediaDownloader.this, 5, read);
			}

			@Override
			public void onRetry(int num) {
				reportStateOf(SimpleMediaDownloader.this, 7, 0);
			}

			@Override
			public void onStart() {
				reportStateOf(SimpleMediaDownloader.this, 1, 0);
			}
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, File file) {
				status = 2;
			}
			
			@Override
			public boolean getUseSynchronousMode() {
				
				return false;
			}

			@Override
			public void onCancel() {}
		};

		int timeout = VideoVaultApplication.getInstance().getIntSetting("para43", 30000);
		client.setResponseTimeout(timeout);
		client.setEnableRedirects(true);

		String userAgent = NetworkHelper.userAgentFor(task.getUrl());

		if (!TextUtils.isEmpty(userAgent)) {
			client.setUserAgent(userAgent);
		}

		if (header.length == 0) {
			client.get(context, task.getUrl(), responseHandler);

		} else {
			client.get(context, task.getUrl(), header, null, responseHandler);
		}
	}

	@Override
	public void setContext(Context ctx) {
		this.context = ctx;
	}

	@Override
	public void setTask(DownloadTask2 task) {
		this.task = task;
	}

	@Override
	public void start() {
		startDownload();
	}

	@Override
	public void cancel() {
		// Same sequence as stop: tick 4 only while the task is started, in progress or retrying,
		// then cancel, report state 4 and drop the pending retry.
		if (task.getStatus() == 1 || task.getStatus() == 5 || task.getStatus() == 7) {
			store.onTick(4);
		}

		client.cancelAllRequests(true);
		reportState(4, 0);

		handler.removeCallbacks(retryRunnable);
	}

	void setStore(HlsDownloader store) {
		this.store = store;
	}

	// These helpers expose private members to the inner anonymous handler above.
	static Runnable getRetryRunnable(SimpleMediaDownloader instance) {
		return instance.retryRunnable;
	}

	static HlsDownloader getStore(SimpleMediaDownloader instance) {
		return instance.store;
	}

	static void reportStateOf(SimpleMediaDownloader instance, int state, long realsize) {
		instance.reportState(state, realsize);
	}
}
