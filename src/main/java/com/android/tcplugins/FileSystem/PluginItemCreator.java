/*
 * Rebuilds PluginItem objects from a Parcel and creates typed arrays for Parcelable unmarshalling.
 */
package com.android.tcplugins.FileSystem;

import android.os.Parcel;
import android.os.Parcelable;

class PluginItemCreator implements Parcelable.Creator
{
    public PluginItem createFromParcel(Parcel source)
    {
        return new PluginItem(source);
    }
    
    public PluginItem[] newArray(int size)
    {
        // Every element starts as null, and the parcel code fills in the slots.
        return new PluginItem[size];
    }
}
