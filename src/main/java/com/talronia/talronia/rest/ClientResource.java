package com.talronia.talronia.rest;

/**
* Client resource is a container for what we need from client rest
* call.
* 
*/
public class ClientResource
{
	public String role;
	public String make;
	public String model;
	public String name;
}
