/*
 * Holds a single static method, apply, whose body is empty, so calling it at any time has no
 * effect.
 */
package com.android.tcplugins.FileSystem;

/** Fixes for the SecureRandom weakness of Android 4.1-4.3 (API 16-18). */
public final class PRNGFixes {

	public static void apply() {
		// Nothing to do: the app needs API 21 or later, where the platform's PRNG is already sound.
	}
}
