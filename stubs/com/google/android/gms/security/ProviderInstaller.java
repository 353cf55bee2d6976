// Stand-in for Google Play services, which is not served: only the call the plug-in makes.
package com.google.android.gms.security;

import android.content.Context;

/**
 * Unlike Google Play services, whose installIfNeeded can throw when the services are missing or
 * need repair, this stub never throws.
 */
public class ProviderInstaller {
	/** Does nothing: the platform's security provider is used as is. */
	public static void installIfNeeded(Context context) {
	}
}
