/*
 * Holder for the checked exception that carries an NTLM failure message together with its cause.
 */
package com.android.tcplugins.FileSystem;

/** NTLM helpers; NtlmHmacMd5 reports its failures with NTLMEngineException. */
class NtlmEngine {
	static class NTLMEngineException extends Exception {
		NTLMEngineException(String message, Throwable cause) {
			super(message, cause);
		}
	}
}
