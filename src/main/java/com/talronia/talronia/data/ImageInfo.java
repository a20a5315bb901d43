package com.talronia.talronia.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A picked image: where it is on the device and what the media store
 * knows of it. Parcelable, so a list of them can travel in an Intent.
 */
public class ImageInfo implements Parcelable
{
	public String localPath;
	public String mimeType;
	public long fileSize;
	public int width;
	public int height;

	public ImageInfo()
	{
	}

	private ImageInfo(Parcel in)
	{
		localPath = in.readString();
		mimeType = in.readString();
		fileSize = in.readLong();
		width = in.readInt();
		height = in.readInt();
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeString(localPath);
		out.writeString(mimeType);
		out.writeLong(fileSize);
		out.writeInt(width);
		out.writeInt(height);
	}

	public static final Parcelable.Creator<ImageInfo> CREATOR = new Parcelable.Creator<ImageInfo>()
	{
		@Override
		public ImageInfo createFromParcel(Parcel in)
		{
			return new ImageInfo(in);
		}

		@Override
		public ImageInfo[] newArray(int size)
		{
			return new ImageInfo[size];
		}
	};
}
