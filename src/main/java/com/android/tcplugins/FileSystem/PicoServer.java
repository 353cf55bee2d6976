/*
 * Streams files from a WebDAV connection as plain HTTP to clients on the same device. The
 * constructor binds a ServerSocket and starts a daemon thread running AcceptLoop over this server.
 * handleClient vets one socket and parses the GET line and Range header, and sendContent streams
 * the body from DavConnection.openReadStream. prebuffer can open a stream early, and sendContent
 * uses it once for a matching URL requested from offset 0.
 */
package com.android.tcplugins.FileSystem;

import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Scanner;
import java.util.TimeZone;

import org.apache.http.util.EncodingUtils;

public class PicoServer {

	private int port = 0;
	ServerSocket serverSocket = null;  
	private DavConnection connection = null;

	private DavConnection.StreamData streamData;
	private String prebufferedUrl = null;

	public Integer activeRequests = 0;
	/**
	 * Set when sending a body or closing its source throws; nothing here resets it.
	 */
	public boolean failed = false;

	/**
	 * Length of lastUrl from its last open at offset 0, used to bound later open-ended ranges on
	 * that URL.
	 */
	private long cachedLength = -1;
	private String lastUrl = null;

	private Thread thread;

	public PicoServer(int usePort) throws IOException {  
		port = usePort;
		serverSocket =  new ServerSocket(port); 

		// Port 0 lets the system pick a free port, which is read back here.
		if (port == 0)
			port = serverSocket.getLocalPort();

		thread = new Thread(new AcceptLoop(this));  
		thread.setDaemon(true);  
		thread.start(); 
	} 		

	/**
	 * Any range (start > 0 or an end given) gives 206, else 200. For example, start 500 with end
	 * -1 gives 206 with "Content-Range: bytes 500-". The ETag hashes url, lastModified and length
	 * together.
	 */
	private String buildHeader(String url, long contentLength, String lastModified, long fileStart, long fileEnd, boolean chunksEncoding) {
		SimpleDateFormat df = new SimpleDateFormat("E, d MMM yyyy HH:mm:ss 'GMT'", Locale.US);

		df.setTimeZone(TimeZone.getTimeZone("GMT"));

		String result;

		String resultCode;
		if ((fileStart > 0) || (fileEnd != -1)) 
			resultCode = "206 Partial Content";
		else
			resultCode = "200 OK";

		String ext;
		// The extension follows the last dot in the URL, e.g. "/a/Song.MP3" gives "mp3"; types
		// unknown to MimeTypeMap fall back to application/octet-stream.
		int i = url.lastIndexOf('.');
		if (i >= 0)
			ext = url.substring(i+1);
		else
			ext = null;

		String s = null;

		MimeTypeMap mime = MimeTypeMap.getSingleton();
		if (ext != null) {
			ext = ext.toLowerCase();
			s = mime.getMimeTypeFromExtension(ext);
		}

		if (s == null)
			s = "application/octet-stream";

		// max-age is 60*60*24*7 = 604800 seconds, one week.
		result = "HTTP/1.1 "+resultCode+"\r\nDate: "+df.format(new Date())+"\r\nServer: Apache/1.0 (Unix)\r\nETag: \""+ Integer.toHexString((url+lastModified+contentLength).hashCode()) +"\"\r\nAccept-Ranges: bytes\r\nCache-Control: max-age=" + (60*60*24*7) + "\r\nConnection: close"+
				"\r\nContent-Type: "+s;

		if (chunksEncoding)
			result = result+"\r\nTransfer-Encoding: chunked";
		else
			result = result+"\r\nContent-Length: "+contentLength;

		if ((lastModified != null) && (lastModified.length() > 0))
			result = result + "\r\nLast-Modified: "+lastModified;

		if ((fileStart > 0) || (fileEnd != -1)) {
			if (fileEnd == -1)
				result = result + "\r\nContent-Range: bytes "+fileStart+"-";
			else	
				result = result + "\r\nContent-Range: bytes "+fileStart+"-"+fileEnd;
		}

		result = result+"\r\n\r\n";

		return result;
	}

	/**
	 * Rejects non-loopback peers with 403 and non-GET methods with 501. Any exception before the
	 * header loop ends the method without a response.
	 */
	final void handleClient(Socket aClient) {
		long fileStart = 0;
		long fileEnd = -1;
		InputStream is;
		String request;
		Scanner sc;

		try {
			SocketAddress remSA = aClient.getRemoteSocketAddress();
			boolean ok = false;
			if (remSA instanceof InetSocketAddress) {
				InetAddress ia = ((InetSocketAddress)remSA).getAddress();
				if (ia != null) {
					ok = ia.isLoopbackAddress();
				}
			}

			if (!ok) {
				sendError(aClient, "403 Forbidden");
				return;
			}

			is = aClient.getInputStream();

			if (is == null)
				return;

			// This is a single read of at most 8192 bytes, so the request line and all headers
			// must arrive in it.
			byte[] mbuf = new byte[8192];
			is.read(mbuf);

			String s = EncodingUtils.getAsciiString(mbuf);

			sc = new Scanner(s);

			String METHOD_GET = "GET ";

			s = sc.nextLine();
			Log.d("TC:WebDAV request", s);
			if (!s.startsWith (METHOD_GET)) {
				sendError(aClient, "501 Not Implemented");
				return;
			}

			request = null;
			if (s.length() >= METHOD_GET.length()) {
				int i = s.indexOf(' ', METHOD_GET.length());
				if (i > 0) 
					request = s.substring(METHOD_GET.length(), i);

				i = request.indexOf('?');
				if (i >= 0)
					request = request.substring(0,i);

				// Percent escapes become raw bytes and '+' becomes a space, then the bytes are
				// read as UTF-8, so "%C3%A4" becomes ä.
				byte[] b = new byte[s.length()];
				int k = 0;
				for (i = 0; i < request.length(); i++) {
					char c = request.charAt(i);
					switch (c) {
					case '%':
						b[k++] = (byte) Integer.parseInt(request.substring(i+1, i+3), 16);
						i += 2;
						break;
					case '+':
						b[k++] = (byte) ' ';
						break;
					default:
						b[k++] = (byte) c;
					}
				}
				request = EncodingUtils.getString(b,0,k,"UTF-8");
			}

			// Paths with a segment of two or more dots between slashes, e.g. "/a/../b", get 400.
			if ((request == null) || (request.length() == 0) || (request.matches(".*\\/\\.{2,}\\/.*"))) {
				sendError(aClient, "400 Bad Request");
				return;
			}
		} catch (Throwable e) {
			return;
		}

		try {
			String s;
			String req;
			int i;
			String range;
			//read the remaining header lines, the last range header wins
			while (true) {
				try {					
					s = sc.nextLine();
				} catch (Throwable e) {
					break;
				}									
				if (s.trim().length() == 0)
					break;
				i = s.indexOf(':');
				if (i <= 0)
					continue;
				// For "Range: bytes=100-600" the start is 100 and the end 600, while "bytes=500-"
				// leaves the end at -1. An unparsable start becomes 0 and an unparsable end
				// becomes -1.
				if (!s.toLowerCase().startsWith("range"))
					continue;
				req = s.substring(i+1).toLowerCase();
				int h = req.indexOf("bytes=");
				if (h < 0)
					continue;

				Log.d("TC:WebDAV request", "range: "+req);
				req = req.substring(h+6);

				h = req.indexOf('-');
				if (h < 0)
					continue;

				range = req.substring(0,h);

				if (range.length() > 0) {
					fileStart = 0;
					try {
						fileStart = Long.parseLong(range);
					} catch (Exception e) {}
				}

				h++;

				range = req.substring(h);

				if (range.length() > 0) {
					try {
						fileEnd = Long.parseLong(range);
					} catch (Exception e) {
						fileEnd = -1;
					}
				}
			}

			sendContent(aClient, request, fileStart, fileEnd);

			is.close();
		} catch (Throwable e) {
		}
	}

	/**
	 * Sends a minimal HTTP/1.0 status response whose body repeats the status, then closes the
	 * socket, ignoring any failure.
	 */
	private void sendError(Socket aClient, String errorCode) {
		OutputStream os;
		try {
			os = aClient.getOutputStream();

			String response = "HTTP/1.0 "+errorCode+"\r\nContent-Type: text/plain\r\n\r\n" +
					errorCode+"\r\n";
			os.write(EncodingUtils.getBytes(response,"UTF-8"));
			os.flush();
			os.close();
		}			
		catch (Throwable e) {
		}

		try {
			aClient.close();			
		}
		catch (Throwable e) {
		}
	}	

	private void sendContent(Socket aClient, String request, long fileStart, long fileEnd) {
		long contentLength = 0;
		OutputStream os = null;

		InputStream is = null;

		DavConnection urlConnection = connection;

		try {
			os = aClient.getOutputStream();
			String url = MultiServer.normalizePath(request);

			DavConnection.StreamData streamData = null;

			// The prebuffered stream starts at 0, so it is reused only for the same normalized URL
			// requested from offset 0; otherwise it is closed.
			if ((prebufferedUrl != null) && (prebufferedUrl.equals(url)) && (fileStart == 0)) {
				Log.d("TC:WebDAV " + Thread.currentThread().getId(), "pre-buffered");
				streamData = this.streamData; 
			}
			else {
				Log.d("TC:WebDAV " + Thread.currentThread().getId(), "new connection");
				if (this.streamData != null) //close previous data
					this.streamData.stream.close();
			}

			this.streamData = null;
			this.prebufferedUrl = null; //one-time usage

			if ((urlConnection != null) && (streamData == null)) {
				// An open-ended range on lastUrl takes its end from cachedLength, e.g. with 10000
				// cached, "bytes=5000-" asks for 5000 to 10000.
				if ((fileStart > 0) && (fileEnd < 0) && (lastUrl != null) && (lastUrl.equals(url)))
					fileEnd = cachedLength;

				streamData = urlConnection.openReadStream(url, fileStart, fileEnd);
				Log.d("TC:WebDAV " + Thread.currentThread().getId(), "connection established");
			}

			// No connection or no stream yields 404.
			if ((urlConnection == null) || (streamData == null)) {        								
				sendError(aClient, "404 Not Found");
				return;
			}  				

			is = streamData.stream;
			contentLength = streamData.size;

			//remember the full length for later open-ended range requests
			if ((fileStart == 0) && (fileEnd != 0)) {
				cachedLength = contentLength;
				lastUrl = url;
			}

			long remainingLength = contentLength;

			// With an end given (inclusive, as in Range), sends fileEnd-fileStart+1 bytes, capped by
			// the stream length, e.g. 100 to 600 of 10000 gives 501.
			if (fileEnd != -1) {
				remainingLength = fileEnd-fileStart+1;
				if (contentLength < remainingLength)
					remainingLength = contentLength;
			}

			String response = buildHeader(request, remainingLength, streamData.lastModified, 
					fileStart, fileEnd, streamData.chunked); 

			Log.d("TC:WebDAV " + Thread.currentThread().getId(), response);

			os.write(EncodingUtils.getBytes(response,"UTF-8"));
			os.flush();

			byte[] b = new byte[32768];
			int j;

			// Copies at most remainingLength bytes in blocks of up to 32768, e.g. 70000 goes out
			// as 32768, 32768 and 4464, and stops early at end of stream.
			if (!streamData.chunked) //no chunks
				for (j = 0; remainingLength > 0; remainingLength -= j) {
					int currentBlockSize = (remainingLength > b.length) ? b.length : (int) remainingLength;

					j = is.read(b,0,currentBlockSize);
					if (j < 0)
						break;
					os.write(b,0,j);
				}
			else { //chunks
				while (true) {
					j = is.read(b,0,b.length);
					if (j <= 0)
						break;
					// Each chunk is its length in uppercase hex plus CRLF, then the data, then
					// CRLF; a zero-length chunk ends the body.
					byte[] chLen = (Integer.toHexString(j).toUpperCase()+"\r\n").getBytes();
					os.write(chLen,0,chLen.length);
					os.write(b,0,j);
					os.write("\r\n".getBytes(),0,2);
				}
				os.write("0\r\n\r\n".getBytes(),0,5);
			}

			os.flush();

		} catch (Throwable e) {		
			failed = true;

			String strMessage = e.getMessage();
			if (strMessage == null)
				strMessage = e.toString();			

			Log.d("TC:WebDAV "+Thread.currentThread().getId(), strMessage);
		}

		if (is != null)
			try {
				is.close();
			} catch (Throwable e) {
				failed = true;
			}

		if (os != null) {
			try {
				os.close();
			}
			catch (Throwable e) {
			}
		}

		try {
			aClient.close();
		}
		catch (Throwable e) {
		}

	}

	public DavConnection getConnection() {  
		return connection;
	} 

	public int getPort() {
		return port;
	}

	/**
	 * Opens the whole file ahead of the request and keeps it with its normalized URL. A null
	 * connection argument keeps the previous one. With no connection, or while another open is
	 * running, any pending prebuffer is dropped.
	 */
	public void prebuffer(DavConnection aConnection, String url) {
		if (aConnection != null)
			connection = aConnection;

		url = MultiServer.normalizePath(url);

		if (connection == null) {
			streamData = null;
			prebufferedUrl = null;
			return;
		}

		if (activeRequests != 0) {
			streamData = null;
			prebufferedUrl = null;
			return;
		}

		prebufferedUrl = url;

		activeRequests++;
		streamData = connection.openReadStream(url, 0, -1); 
		activeRequests--;
	}

	/**
	 * Closing the server socket ends a blocked accept, and join then waits for the accept thread.
	 */
	public void stop() {
		try {
			serverSocket.close();
			thread.join();
		} catch (Throwable e) {
		}
	} 

}
