/*
 * Retrofit interface whose annotated methods become HTTP requests to the session API: Path values
 * fill the braces in the URL and Query values are appended as parameters. Each method returns void
 * and takes a Callback, so every call is asynchronous and the parsed response body arrives through
 * that callback.
 */
package com.talronia.talronia.rest;

import android.net.Uri;

import java.util.List;

import retrofit.Callback;
import retrofit.http.DELETE;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Part;
import retrofit.http.Path;
import retrofit.http.Query;
import retrofit.mime.TypedFile;

/**
 * Provides rest api for session manipulation
 */
public interface SessionService
{
	/**
	 * The producer role is fixed in the URL, so every join registers this client as a producer.
	 */
	@POST("/sessions/{sessionId}/clients?role=producer")
	public void joinSession(@Path("sessionId") String sessionId,
		@Query("name") String clientName,
		@Query("make") String clientMake,
		@Query("model") String clientModel,
		Callback<List<ClientResource>> callback);
	
	@DELETE("/sessions/{sessionId}/clients/{clientId}")
	public void leaveSession(@Path("sessionId") String sessionId,
		@Path("clientId") String clientId,
		Callback<List<ClientResource>> callback);
	
	/**
	 * Sent as multipart form data, with the file in a part named file carrying the TypedFile's
	 * mime type.
	 */
	@Multipart
	@POST("/sessions/{sessionId}/media?fix_orientation=false")
	public void uploadImage(@Path("sessionId") String sessionId,
		@Part("file") TypedFile imageFile, 
		@Query("width") int width, 
		@Query("height") int height,
		Callback<MediaResource> callback);
	
	@PUT("/sessions/{sessionId}")
	public void setActiveImage(@Path("sessionId") String sessionId,
		@Query("active_media") Uri imageURL,
		@Query("transition.direction") String transitionDirection,
		Callback<SessionResource> callback);
	
	/**
	 * Uses the same PUT path as setActiveImage; only the query parameters differ.
	 */
	@PUT("/sessions/{sessionId}")
	public void setFullscreen(@Path("sessionId") String sessionId,
		@Query("fullscreen") int fullscreen,
		Callback<SessionResource> callback);
	
	@PUT("/sessions/{sessionId}/media/{mediaId}")
	public void setImageZoom(@Path("sessionId") String sessionId,
		@Path("mediaId") String mediaId, 
		@Query("offset.x") float offsetX,
		@Query("offset.y") float offsetY,
		@Query("center.x") float centerX, 
		@Query("center.y") float centerY, 
		@Query("scale") float scale, 
		Callback<MediaResource> callback);
}
