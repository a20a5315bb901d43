package com.talronia.talronia.rest;

/**
* Session resource is a container for what we need from session
* rest call.
* 
*/
public class SessionResource
{
	public String Id;
}
