/*
 * OkHttp request body that streams an upload from a local path, a content: URI or the copy
 * callback, and reports percent progress while writing. contentLength and writeTo both depend on
 * offset and total: a local file supplies its own length, while any other source relies on total.
 * writeTo checks functions.aborted after every buffer.
 */
package com.android.tcplugins.FileSystem;

import android.content.ContextWrapper;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.BufferedSink;

/**
 * Upload body for OkHttp (the twin of FileEntityWithProgress): a local file or content: URI, or,
 * when source is null, the data handed in through the copy callback, sent from byte offset on.
 * Progress covers the whole file (total); an abort stops the sending early.
 */
public class MyRequestBody extends RequestBody {
	ContextWrapper context;
	String source;
	IRemoteCopyCallback copyCallback;
	String mime;
	PluginFunctions functions;
	long offset;
	long total;

	public MyRequestBody(ContextWrapper context, String source, IRemoteCopyCallback copyCallback, String mime,
			PluginFunctions functions, long offset, long total) {
		this.context = context;
		this.source = source;
		this.copyCallback = copyCallback;
		this.mime = mime;
		this.functions = functions;
		this.offset = offset;
		this.total = total;
	}

	@Override
	public MediaType contentType() {
		return MediaType.parse(mime);
	}

	/** Only the bytes after offset: a 1000-byte file with offset 400 sends 600. */
	@Override
	public long contentLength() {
		// Content URIs and callback data have no File length, so total must hold the whole size
		// for them.
		long length = (source == null || source.startsWith("content:")) ? total : new File(source).length();
		return length - offset;
	}

	@Override
	public void writeTo(BufferedSink sink) throws IOException {
		// Each call opens a new stream, so the body can be sent again (for example after a log-in).
		InputStream in = source != null ? Utilities.openInputStream(context, source)
				: new RemoteCopyInputStream(this, copyCallback, offset);
		try {
			// Only local sources are skipped forward. The callback stream is created with offset,
			// so nothing is skipped for it.
			for (long left = source != null ? offset : 0; left > 0;) {
				long skipped = in.skip(left);
				// skip may return less than asked, hence the loop. A zero return would otherwise
				// loop forever.
				if (skipped <= 0)
					throw new IOException("Skip failed!");
				left -= skipped;
			}
			// size is the whole file, so the percentage includes what was sent before. Example:
			// offset 400 of 1000 plus 100 bytes written gives done 500, which is 50%.
			long size = contentLength() + offset;
			long done = offset;
			long lastProgress = SystemClock.uptimeMillis();
			byte[] buffer = new byte[32768];
			int l;
			while ((l = in.read(buffer)) > 0) {
				sink.write(buffer, 0, l);
				done += l;
				long now = SystemClock.uptimeMillis();
				// Progress at the end, or when more than 200 ms have passed since the last report.
				if (done >= size || Math.abs(now - lastProgress) > 200) {
					try {
						// A size of 0 skips the report, which avoids dividing by zero. Callback
						// failures never stop the upload.
						if (size > 0)
							functions.progressCallback.setProgress(Utilities.min(100, (int) (done * 100.0 / size)));
					} catch (Exception e) {
					}
					lastProgress = now;
				}
				// An abort leaves the body shorter than the length announced in contentLength.
				if (functions.aborted)
					break;
			}
		} finally {
			in.close();
		}
	}
}
