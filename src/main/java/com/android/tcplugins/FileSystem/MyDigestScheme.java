package com.android.tcplugins.FileSystem;

import org.apache.http.impl.auth.DigestScheme;

/** Digest scheme of the Apache connection; the connection keeps it to sign requests pre-emptively. */
class MyDigestScheme extends DigestScheme
{
}
