/*
 * Builds a new Retrofit SessionService on each call. The endpoint comes from the talronia.endpoint
 * system property or a built-in default, and request headers and arguments are logged.
 */
package com.talronia.talronia.rest;

import retrofit.RestAdapter;

/**
 * Session service factory
 */
public class SessionServiceFactory
{
	/**
	 * Obtain session service
	 */
	public static SessionService getSessionService()
	{
		RestAdapter restAdapter = new RestAdapter.Builder()
		.setLogLevel(RestAdapter.LogLevel.HEADERS_AND_ARGS)
		.setEndpoint(System.getProperty("talronia.endpoint", "http://sessions.example:8080/api/v1"))
		.build();
	
		SessionService sessionSvc = restAdapter.create(SessionService.class);
		return sessionSvc;
	}
}
