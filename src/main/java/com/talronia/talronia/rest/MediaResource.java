package com.talronia.talronia.rest;

import android.graphics.PointF;

/**
* Media resource is a container for what we need from local media
* rest call.
* 
*/
public class MediaResource
{
	public String url;
	public String name;
	public String type;
	public int width;
	public int height;
	
	public PointF center;
	public PointF offset;
}
