/*
 * An empty final class that declares no fields or methods.
 */
package com.android.tcplugins.FileSystem;

public final class ResourceHolder7
{

}
