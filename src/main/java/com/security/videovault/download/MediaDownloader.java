/*
 * Downloads one byte range of a task into a temporary file over HTTP, resumes from the bytes
 * already on disk, and reports progress and outcome to a DownloadManager. startDownload checks the
 * network and storage, works out the resume offset, builds Range, Cookie, task and Referer
 * headers, and sends an asynchronous GET whose handler streams the body to disk. The handler
 * callbacks share the status, retryScheduled and progressPending fields with the outer object.
 * onFinish uses them to report completion, finish the task, or repost startRunnable on the
 * main-thread handler. setTask and setListener must be called before start, since startDownload
 * returns without a request while either is null.
 */
package com.security.videovault.download;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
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
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import model.DownloadTask2;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.message.BasicHeader;

import app.media2.FileNameUtils;
import app.media2.FileStorage;
import app.media2.NetworkHelper;
import app.media2.PrefsHelper;
import browser.BrowserUtils;

public class MediaDownloader {
	DownloadTask2 task;
	public Context context;
	/**
	 * Built with HTTP port 80 and HTTPS port 443. One client serves every attempt, so
	 * cancelAllRequests in stop, cancel and stopAndRetry aborts whatever request is in flight.
	 */
	public AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
	private DownloadManager listener = null;
	boolean cancelled = false;
	private boolean resuming = false;
	/**
	 * Set true when a response arrives and cleared after the first chunk is written, so
	 * updateCurrentSegment runs once per response rather than once per buffer.
	 */
	boolean progressPending = true;
	/**
	 * True while a delayed restart is pending or re-extraction was started; onFinish checks it
	 * first, so an attempt that will be retried reports neither success nor failure.
	 */
	boolean retryScheduled = false;

	/**
	 * Set to 2 by onSuccess, and to 3 by onFailure or when the directory cannot be created;
	 * onFinish branches on it.
	 */
	public int status = 0;
	int lastHttpStatus = 0;

	public Handler handler = new Handler(Looper.getMainLooper());
	public long downloadedBytes = 0;

	/**
	 * Checks whether the temp file holds exactly rangeEnd - rangeStart + 1 bytes. A longer file is
	 * cut to that length and counts as complete, and an empty range counts as complete whenever
	 * the file exists. Example: range 100..199 needs 100 bytes; a 120-byte file is truncated to
	 * 100 and returns true, while an 80-byte file returns false.
	 */
	private boolean isFileComplete() {
		FileStorage store = FileStorage.getInstance(context);
		String path = store.getTempFilePath(task.getTaskId(), task.getFileName(), !TextUtils.isEmpty(task.getParentKey()));

		File temp = new File(path);

		if (temp.isFile() && temp.exists()) {
			long fileLength = temp.length();

			if (task.getRangeEnd()-task.getRangeStart()+1 == 0) {
				return true;
			}

			if (fileLength > task.getRangeEnd()-task.getRangeStart()+1) {
				FileStorage.getInstance(context).truncateFile(path, task.getRangeEnd() - task.getRangeStart() + 1);
				return true;
			}

			if (fileLength == task.getRangeEnd()-task.getRangeStart()+1) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Forwards a state code and byte count to the listener, tagged with this segment's task id and
	 * index.
	 */
	private void reportState(int state, long realsize) {
		listener.onSegmentStatus(state, realsize, task.getId(), task.getIndex());
	}

	public DownloadTask2 getTask() {
		return task;
	}

	public void stop() {
		client.cancelAllRequests(true);
		handler.removeCallbacks(startRunnable);
	}

	/**
	 * Cancels the request and any queued start, then posts a fresh start in five seconds; removing
	 * first leaves only this one start queued.
	 */
	void stopAndRetry() {
		client.cancelAllRequests(true);
		handler.removeCallbacks(startRunnable);

		retryScheduled = true;
		handler.postDelayed(startRunnable, 5000);
	}

	private final Runnable  startRunnable = this::startDownload;
	
	/**
	 * Runs for the first attempt and for every retry posted on the handler. Each run recomputes
	 * the resume offset from the file on disk, so partial progress survives retries.
	 */
	protected void startDownload() {
		// With no network, or when the preference flag is false and only a mobile connection
		// exists, the start is reposted every five seconds until the check passes.
		if (NetworkHelper.isNoNetworkConnected(context) || (!PrefsHelper.getBoolean2(context, "MagicalGate", "3GDownload", true) && NetworkHelper.isOnlyMobileConnected(context))) {
			retryScheduled = true;
			handler.postDelayed(startRunnable, 5000);
			
			return;
		}

		retryScheduled = false;

		if (task == null) {
			return;
		}

		if (listener == null) {
			return;
		}

		if (TextUtils.isEmpty(task.getUrl()) || TextUtils.isEmpty(task.getFileName())) {
			return;
		}

		// A non-null result from the permission check ends the task with status 3 before any file
		// is touched.
		if (FileNameUtils.getStoragePermissions(context) != null) {
			listener.finishTask(3, task.getId());
			return;
		}

		cancelled = false;

		File fileOrDirectory;

		fileOrDirectory = new File(FileStorage.getInstance(context).getTempFilePath(task.getTaskId(), task.getFileName(), !TextUtils.isEmpty(task.getParentKey())));

		long from = task.getRangeStart();

		downloadedBytes = 0;

		// Chooses the resume point from the existing temp file. An empty range or an oversized
		// file is deleted and fetched again, an exact-length file is reported done without a
		// request, and a shorter writable file is resumed.
		if (fileOrDirectory.isFile() && fileOrDirectory.exists()) {
			downloadedBytes = fileOrDirectory.length();

			if (task.getRangeEnd()-task.getRangeStart()+1 == 0) {
				fileOrDirectory.delete();
				downloadedBytes = 0;

			} else {
				if (downloadedBytes > task.getRangeEnd()-task.getRangeStart()+1) {
					fileOrDirectory.delete();
					downloadedBytes = 0;

				} else {
					if (fileOrDirectory.canWrite()) {
						if (downloadedBytes == task.getRangeEnd()-task.getRangeStart()+1) {
							reportState(5, downloadedBytes);
							reportState(2, 0);

							listener.updateCurrentSegment(task.getId());

							return;
						}

						// Example: range 100..199 with 40 bytes on disk gives from 140, maxLength
						// 60 and the header bytes=140-199.
						from = task.getRangeStart() + downloadedBytes;
						task.setMaxLength(task.getRangeEnd() - from + 1);
						task.setTotalBytes(downloadedBytes);

						// Passed to the response handler so the body is appended after the bytes
						// already on disk.
						resuming = true;
					}
				}
			}
		}

		List<Header> headers = new ArrayList<>();

		// A Range header is sent only when the start is zero or more and the end is not -1;
		// otherwise the whole resource is requested.
		if (task.getRangeStart() >= 0 && task.getRangeEnd() != -1) {
			headers.add(new BasicHeader("Range", "bytes=" + from + "-" + task.getRangeEnd()));
		}

		String cookie = "";

		// Cookies come from the WebView cookie store for the referer page when one is set,
		// otherwise for the download URL.
		if (!TextUtils.isEmpty(task.getReferer())) {
			cookie = CookieManager.getInstance().getCookie(task.getReferer());

		} else {
			cookie = CookieManager.getInstance().getCookie(task.getUrl());
		}

		if (!TextUtils.isEmpty(cookie)) {
			headers.add(new BasicHeader("Cookie", cookie));
		}

		// Extra headers come from the listener's task, not this segment's task, and are added
		// after the cookie.
		if (listener.getTask().getHeaders() != null && listener.getTask().getHeaders().size() > 0) {
			headers.addAll(listener.getTask().getHeaders());
		}

		if (!TextUtils.isEmpty(task.getReferer())) {
			headers.add(new BasicHeader("Referer", task.getReferer()));
		}

		Header[] header = headers.toArray(new Header[0]);

		if (!fileOrDirectory.getParentFile().isDirectory() && !fileOrDirectory.getParentFile().mkdirs()) {
			status = 3;
			listener.finishTask(3, task.getId());

			return;
		}

		// The handler writes the body itself in getResponseData and returns null, so the file is
		// the only output and onSuccess receives no bytes.
		FileAsyncHttpResponseHandler responseHandler = new FileAsyncHttpResponseHandler(fileOrDirectory, resuming) {

			@Override
			protected byte[] getResponseData(HttpEntity entity) throws IOException {
				if (entity != null) {
					InputStream instream = entity.getContent();
					int total = 0;
					int bytesRead = 0;
					long contentLength = entity.getContentLength();

					// Caps the body at the remaining range length, so a server that ignores Range
					// cannot write past the segment.
					if (contentLength > task.getMaxLength() && task.getMaxLength() > 0) {
						contentLength = task.getMaxLength();
					}

					FileOutputStream buffer;
					try {
						buffer = new FileOutputStream(this.getTargetFile(), this.append);
					} catch (IOException e) {
						AsyncHttpClient.silentCloseInputStream(instream);
						throw e;
					}
					byte[] tmp = new byte[4096];

					if (instream != null) {
						try {
							while ((bytesRead = instream.read(tmp)) != -1 && !Thread.currentThread().isInterrupted()) {
								total += bytesRead;

								if (total > contentLength && contentLength > 0) {
									// Trims the last buffer so exactly contentLength bytes are
									// written. Example: with contentLength 10000, reads of 8192
									// and 4096 give a total of 12288, so only 4096 - 2288 = 1808
									// bytes are written and total becomes 10000.
									buffer.write(tmp, 0, bytesRead-((int) (total-contentLength)));
									total = (int) contentLength;

								} else {
									buffer.write(tmp, 0, bytesRead);
								}

								sendProgressMessage(total, (int) contentLength);

								if (progressPending) {
									getListener(MediaDownloader.this).updateCurrentSegment(task.getId());
									progressPending = false;
								}

								// Stops reading once the cap is reached instead of draining the
								// rest of the stream.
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
			public void onCancel() {
				reportStateOf(MediaDownloader.this, 4, 0);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
				status = 3;
				lastHttpStatus = statusCode;

				// 403 and 404 are not retried with a delay. When the host or URL matches the site
				// check, the listener clears its state and restarts extraction. Otherwise the
				// partial file is deleted and onFinish reports status 3.
				if (statusCode == 403 || statusCode == 404) {
					String hostName = "";
					boolean nico = false;

					try {
						hostName = BrowserUtils.getHostName(task.getUrl());
					} catch (URISyntaxException e) {
						e.printStackTrace();
					}

					// If the host name cannot be parsed it stays empty, so only the URL test can
					// match.
					if (hostName.contains("nico") || task.getUrl().contains("nicovideo")) {
						nico = true;

					} else {
						nico = false;
					}

					if (nico) {
						retryScheduled = true;
						getListener(MediaDownloader.this).clearAll();
						getListener(MediaDownloader.this).startExtraction();

						return;

					} else {
						deleteTargetFile();
					}

				} else {
					// Any other failure, including a network error, reposts the start after three
					// seconds, and the flag makes the following onFinish return early.
					retryScheduled = true;
					handler.postDelayed(getRetryRunnable(MediaDownloader.this), 3*1000);
				}
			}

			@Override
			public void onFinish() {
				if (retryScheduled) {
					return;
				}

				// Mode 0 ends the whole task. A success that leaves the file shorter than the
				// range is retried after one second instead of being finished.
				if (task.getMode() == 0 && status == 2) {
					if (!hasCompleteFile(MediaDownloader.this)) {
						retryScheduled = true;
						handler.postDelayed(getRetryRunnable(MediaDownloader.this), 1000);

					} else {
						getListener(MediaDownloader.this).finishTask(status, task.getId());
					}

				} else if (task.getMode() == 0 && status == 3) {
					getListener(MediaDownloader.this).finishTask(status, task.getId());
				}

				// Mode 1 reports the outcome as a segment state and then advances the current
				// segment. An incomplete file after success is retried the same way.
				if (task.getMode() == 1) {
					if (status == 2) {
						if (!hasCompleteFile(MediaDownloader.this)) {
							retryScheduled = true;
							handler.postDelayed(getRetryRunnable(MediaDownloader.this), 1000);

							return;
						}

						reportStateOf(MediaDownloader.this, status, 0);

					} else {
						reportStateOf(MediaDownloader.this, status, 0);
					}

					getListener(MediaDownloader.this).updateCurrentSegment(task.getId());
				}
			}

			@Override
			public void onPreProcessResponse(ResponseHandlerInterface instance, HttpResponse response) {
				progressPending = true;
			}

			@Override
			public void onProgress(int read, int total) {
				task.setDownloaded(read);
				// Reports the bytes of this response plus the bytes on disk at start, so a resumed
				// segment shows its full size.
				reportStateOf(MediaDownloader.this, 5, read+downloadedBytes);
			}

			@Override
			public void onRetry(int num) {
				reportStateOf(MediaDownloader.this, 7, 0);
			}

			@Override
			public void onStart() {
				reportStateOf(MediaDownloader.this, 1, 0);
			}
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, File file) {
				status = 2;
			}
			
			@Override
			public boolean getUseSynchronousMode() {
				
				return false;
			}
		};

		// The response timeout comes from an application int setting and defaults to 30000 ms.
		int timeout = VideoVaultApplication.getInstance().getIntSetting("para43", 30000);
		client.setResponseTimeout(timeout);
		client.setEnableRedirects(true);

		String userAgent = NetworkHelper.userAgentFor(task.getUrl());

		if (!TextUtils.isEmpty(userAgent)) {
			client.setUserAgent(userAgent);
		}

		// The header overload is used only when at least one header was built.
		if (header.length == 0) {
			client.get(context, task.getUrl(), responseHandler);

		} else {
			client.get(context, task.getUrl(), header, null, responseHandler);
		}
	}

	public void setContext(Context ctx) {
		this.context = ctx;
	}

	void setListener(DownloadManager listener) {
		this.listener = listener;
	}

	public void setTask(DownloadTask2 task) {
		this.task = task;
	}

	public void start() {
		startDownload();
	}

	public void cancel() {
		client.cancelAllRequests(true);
		handler.removeCallbacks(startRunnable);
	}

	// These helpers expose private members to the inner anonymous handler above.
	static Runnable getRetryRunnable(MediaDownloader instance) {
		return instance.startRunnable;
	}

	static DownloadManager getListener(MediaDownloader instance) {
		return instance.listener;
	}

	static boolean hasCompleteFile(MediaDownloader instance) {
		return instance.isFileComplete();
	}

	static void reportStateOf(MediaDownloader instance, int state, long realsize) {
		instance.reportState(state, realsize);
	}
}
