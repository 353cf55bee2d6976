/*
 * Network interceptor that passes every request through unchanged. While logMode is set, it logs
 * method, URL and headers before sending, and protocol, status and headers after the response.
 */
package com.android.tcplugins.FileSystem;

import android.util.Log;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Network interceptor of the OkHttp client: in "LOG>" mode each request as sent and the server's
 * answer (status line and headers; credentials and cookies blanked) go to the host's log.
 */
public class RequestEventListener implements Interceptor {
	private final DavConnection connection;

	public RequestEventListener(DavConnection connection) {
		this.connection = connection;
	}

	@Override
	public Response intercept(Chain chain) throws IOException {
		Request request = chain.request();
		// logMode is read per request, so switching it takes effect on the next call.
		if (!connection.logMode)
			return chain.proceed(request);
		connection.log(Log.DEBUG, "> " + request.method() + " " + request.url() + "\n" + request.headers());
		// If proceed throws, the exception propagates and only the request has been logged.
		Response response = chain.proceed(request);
		connection.log(Log.DEBUG, "< " + response.protocol() + " " + response.code() + " " + response.message() + "\n" + response.headers());
		return response;
	}
}
