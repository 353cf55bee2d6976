/*
 * Streams an upload body from a local file, a "content:" URI or a remote copy callback, optionally
 * starting at an offset for resumed transfers, and reports percent progress to the plugin's
 * progress callback. getContent opens the source, getContentLength gives the bytes still to send,
 * and writeTo uses both, skips the offset and stops early when the plugin's aborted flag is set.
 */
package com.android.tcplugins.FileSystem;

import android.content.ContextWrapper;
import android.os.SystemClock;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.entity.AbstractHttpEntity;

public class FileEntityWithProgress extends AbstractHttpEntity implements
		Cloneable {

	private String path;
	private ContextWrapper context;
	PluginFunctions pluginFunctions;

	private IRemoteCopyCallback rcb;
	long totalLength;
	long offset=0;

	public FileEntityWithProgress(ContextWrapper context,String path,IRemoteCopyCallback progressCallback,String contentType,PluginFunctions pluginFunctions,long startOffset,long totalSize) {
		this.path = path;
		this.context = context;
		this.pluginFunctions = pluginFunctions;
		this.rcb=progressCallback;
		totalLength = totalSize;
		setContentType(contentType);
		offset=startOffset;
	}

	public boolean isRepeatable() {
		return true;
	}

	public long getContentLength() {
		// With neither a path nor a callback there is nothing to send, so the length is 0.
		if (rcb == null && path == null) return 0;
		// The callback and "content:" sources cannot be measured, so they use the total size
		// passed in; a local file is measured on disk, and the offset is subtracted either way.
		long length = rcb!=null ? totalLength : (path.startsWith("content:")?totalLength:new File(path).length());
		return length-offset;
	}

	public InputStream getContent() throws IOException, IllegalStateException {
		if (path != null) {
			if (path.startsWith("content:")) {
				return new BufferedInputStream(MediaFileFunctions.openInputStream(context,path));
			}
			File fileStats = new File(path);
			InputStream in = new FileInputStream(fileStats);
			return new BufferedInputStream(in);
		}
		return new RemoteCopyInputStream(null,rcb,offset);
	}

	public void writeTo(final OutputStream outstream) throws IOException {
		if (outstream == null) {
			return;
		}
		long fileSize=0;
		long lastProgressCallback=0;
		InputStream instream = getContent();

		try {
			byte[]   tmp = new byte[32768];
			int      l;
			long     timeNow=0;
			fileSize=getContentLength();
			// A callback source is sized from totalLength alone, because getContentLength may also
			// be reached with a path set.
			if(rcb!=null) fileSize = totalLength-offset;
			lastProgressCallback = SystemClock.uptimeMillis();

			long done=0;
			// The offset is added to both the size and the count, so progress covers the whole
			// file: total 1000 with offset 400 gives fileSize 1000 and done 400, so reporting
			// starts at 40%.
			if(offset>0) {
				long skipped = instream.skip(offset);
				if(skipped!=offset) throw new IOException("Skip failed!");
				fileSize+=offset;
				done=offset;
			}
			
			while ((l = instream.read(tmp)) > 0) {
				outstream.write(tmp,0,l);
				done += l;
				
				timeNow = SystemClock.uptimeMillis();
				// Reports at most every 200 ms, plus once more when the end is reached, so the
				// last update reads 100%.
				if(done>=fileSize || absoluteValue(timeNow - lastProgressCallback) > 200) {
					try {
						if(fileSize>0) pluginFunctions.progressCallback.setProgress(Utilities.min(100,(int)((double)done*100.0/(double)fileSize)));
					} catch(Exception ex) {
					}
					lastProgressCallback = timeNow;
				}
				if(pluginFunctions.aborted) break;
			}
			outstream.flush();
		} finally {
			instream.close();
		}
	}

	@Override
	public boolean isStreaming() {
		return false;
	}

	private long absoluteValue(long l) {
		return l>=0?l:-l;
	}

}
