/*
 * Uploads a list of images to a session one at a time, starting each upload only after the
 * previous one succeeds. uploadImages resets the shared index, list, callback and retry state,
 * then calls uploadCurrent. The success and retry paths call uploadCurrent again until the list is
 * exhausted, retries run out, an exception is thrown or cancel sets the flag. The caller's
 * callback gets each uploaded image's index and URL, then one completion notice carrying null on
 * success or the exception that ended the run.
 */
package com.talronia.talronia.rest;

import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.crashlytics.android.Crashlytics;
import com.talronia.talronia.data.ImageInfo;

import java.io.File;
import java.util.ArrayList;

import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedFile;

/**
 * Upload images in background thread.
 */
public class ImageUploader
{
	private static final String TAG = ImageUploader.class.getName();
	/**
	 * Retries continue while the previous delay is below this value, so the delays go 2, 4, 16 and
	 * 256 seconds, making four retries before giving up.
	 */
	private static final long RETRY_THRESHOLD = 64;			// seconds
	
	/**
	 * Image upload callback.
	 */
	public interface Callback
	{
		public void imageUploaded(int imageIndex, Uri imageUri);
		public void uploadCompleted(Exception e);
	}
	
	private final SessionService mSessionService;
	private final String mSessionId;
	/**
	 * Position in mImagePaths of the image being uploaded; it advances only after a success, so a
	 * retry resends the same image.
	 */
	private int mImageIndex = 0;
	private ArrayList<ImageInfo> mImagePaths;
	private Callback mCallback;
	private Handler mHandler;
	/**
	 * Volatile so that a cancel call made on any thread is seen by the upload chain.
	 */
	private volatile boolean mCanceled = false;
	/**
	 * Delay in seconds of the last scheduled retry; zero means the current image has not failed
	 * yet.
	 */
	private long mRetryTimeout = 0;
	
	/**
	 * Uploader class initializer.
	 * @param sessionSvc implementation of the REST service
	 * @param sessionId session identifier
	 */
	public ImageUploader(SessionService sessionSvc, String sessionId)
	{
		mSessionService = sessionSvc;
		mSessionId = sessionId;
	}
	
	/**
	 * Perform upload operation.
	 * Images are uploaded one after another through asynchronous retrofit
	 * calls; the callback is notified about each uploaded image and about
	 * completion of the whole operation.
	 */
	public void uploadImages(ArrayList<ImageInfo> imagePaths, Callback callback)
	{
		mImageIndex = 0;
		mImagePaths = imagePaths;
		mCallback = callback;
		mRetryTimeout = 0;
		
		uploadCurrent();
	}
	
	public void cancel()
	{
		Crashlytics.log(Log.INFO, TAG, "Image uploader canceled");
		mCanceled = true;
	}
	
	// Upload currently selected photo by calling the api and
	// notifying the user of its progress.
	private void uploadCurrent()
	{
		// Cancellation is checked each time the chain re-enters, so it takes effect before the
		// next image or retry, not during an upload already in progress.
		if(mCanceled)
		{
			if(null != mCallback)
			{
				Crashlytics.log(Log.INFO, TAG, "Breaking upload as operation has been canceled");
				mCallback.uploadCompleted(new UploadCanceledException());
				// Clearing the callback means the completion notice is delivered only once; later
				// re-entries return silently.
				mCallback = null;
			}
			return;
		}
		
		if(mImageIndex >= mImagePaths.size())
		{
			Crashlytics.log(Log.DEBUG, TAG, "Completed upload of all images");
			mCallback.uploadCompleted(null);
		}
		else
		{
			try
			{
				ImageInfo imageInfo = mImagePaths.get(mImageIndex);
				File file = new File(imageInfo.localPath);
				
				// determine image's width & height so we can
				// properly render it
				BitmapFactory.Options options = new BitmapFactory.Options();
			    // Only the bounds are read, so width and height are known without loading pixels;
			    // if the file can't be decoded they are set to -1.
			    options.inJustDecodeBounds = true;
			    
				BitmapFactory.decodeFile(imageInfo.localPath, options);
				
				Crashlytics.log(Log.DEBUG, TAG, "Uploading image index: " + mImageIndex + ", path: " + imageInfo.localPath);
				TypedFile typedFile = new TypedFile(imageInfo.mimeType, file);
				mSessionService.uploadImage(mSessionId, typedFile, 
						options.outWidth, options.outHeight,
						new retrofit.Callback<MediaResource>() {
    	
					@Override
					public void success(MediaResource mediaRes, Response response)
					{
						Crashlytics.log(Log.DEBUG, TAG, "Successfully uploaded image to URL: " + mediaRes.url);
						if(null != mCallback)
							mCallback.imageUploaded(mImageIndex, Uri.parse(mediaRes.url));
						
						// and upload next photo
						++mImageIndex;
						// Resetting the delay gives each image its own full set of retries.
						mRetryTimeout = 0;
						// Re-entering drives the next upload; once the index passes the end of the
						// list, this call reports completion.
						uploadCurrent();
					}
    	
					@Override
					public void failure(RetrofitError e)
					{
						Log.w(TAG, "Image upload error", e);

                        // Example: the first failure waits 2 s, then 2 squared is 4, 4 squared is
                        // 16 and 16 squared is 256; at 256, which is not below 64, the chain gives
                        // up.
                        if (0 == mRetryTimeout) {
                            mRetryTimeout = 2;
                            Crashlytics.log(Log.INFO, TAG, "Retrying upload in " + mRetryTimeout + " seconds");
                            scheduleUpload(mRetryTimeout);
                        }
                        else if(mRetryTimeout < RETRY_THRESHOLD)
                        {
                            mRetryTimeout = (long) Math.pow(mRetryTimeout,2);
                            Crashlytics.log(Log.INFO, TAG, "Retrying upload in " + mRetryTimeout + " seconds");
                            scheduleUpload(mRetryTimeout);
                        }
						else
						{
                            Crashlytics.log(Log.INFO, TAG, "Retries exhausted, giving up");

							if(null != mCallback)
							{
								mCallback.uploadCompleted(e);
								mCallback = null;
							}
						}
					}
				});
			}
			catch(Exception e)
			{
                // Catches exceptions thrown synchronously while preparing or issuing the call;
                // these end the run at once with no retry.
                Crashlytics.logException(e);
				Log.e(TAG, "Error uploading image index: " + mImageIndex, e);
				
				if(null != mCallback)
				{
					mCallback.uploadCompleted(e);
					mCallback = null;
				}
			}
		}
	}

    private void scheduleUpload(long seconds)
    {
        // The delayed re-entry runs on the main thread's looper, whichever thread scheduled it.
        mHandler = new Handler(Looper.getMainLooper());
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                uploadCurrent();
            }
        }, (1000L * seconds));
    }

	// get mime type from file extension
	private static String getMimeType(String filePath)
	{
		String type = null;
	    String ext = null;
		
		// Figure out the mime type & extension from the path.
		int dotindex = filePath.lastIndexOf('.');
		// Only the part from the last dot onward is passed on; with no dot, ext stays null and so
		// does the returned type.
		if(-1 != dotindex)
			ext = MimeTypeMap.getFileExtensionFromUrl(filePath.substring(dotindex));
	    if(ext != null)
	    {
	    	MimeTypeMap mime = MimeTypeMap.getSingleton();
	    	// Lower-casing lets uppercase extensions such as JPG match the map.
	    	type = mime.getMimeTypeFromExtension(ext.trim().toLowerCase());
	    }

        Crashlytics.log(Log.INFO, TAG, "Image mime type: " + (null == type ? "null" : type) + ", extension: " + (null == ext ? "null" : ext));
		return type;
	}
	
	@SuppressWarnings("serial")
	public class UploadCanceledException extends RuntimeException
	{
		public UploadCanceledException() { super(); }
	}
}
