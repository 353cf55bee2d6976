/*
 * Holds one file entry and moves it through an Android Parcel. readFromParcel must read the fields
 * in the same order writeToParcel writes them. Entries sort by name, ignoring case.
 */
package com.android.tcplugins.FileSystem;

import android.os.Parcel;
import android.os.Parcelable;

public class PluginItem implements Parcelable, Comparable {
	public String name = null;
	public String path = null;
	public boolean isDirectory = false;
	public long size = -1;
	public long modified=-1;
	public int attributes = 0;
	public int flags = 0;
	public int type = 0;

	public int compareName(PluginItem pi) {
		return name.compareToIgnoreCase(pi.name);
	}
	
	public void readFromParcel(Parcel p) {		
		name = p.readString();
		path = p.readString();
		isDirectory = p.readByte() != 0;
		size = p.readLong();
		modified = p.readLong();
		attributes = p.readInt();
		flags = p.readInt();
		type = p.readInt(); 		
	}

	@Override
	public int compareTo(Object other) {
		return compareName((PluginItem) other);
	}			

	PluginItem(Parcel p) {
		readFromParcel(p);
	}

	public static final Parcelable.Creator CREATOR = new PluginItemCreator();

	/**
	 * Returns the parcel size of a leading int plus one entry whose name and path are empty
	 * strings.
	 */
	public static int measureParcelSize() {
		Parcel p=Parcel.obtain();
		p.writeInt(1);
		PluginItem i=new PluginItem();
		i.name="";
		i.path="";
		i.writeToParcel(p, 0);
		int k=p.dataSize();
		p.recycle();
		return k;
	}
	
	public PluginItem() {
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel p, int flags) {				
		p.writeString(name);
		p.writeString(path);
		p.writeByte((byte)(isDirectory ? 1 : 0));
		p.writeLong(size);
		p.writeLong(modified);
		p.writeInt(attributes);
		// this.flags is written because the parameter named flags hides the field.
		p.writeInt(this.flags);
		p.writeInt(type);
	}
};
