/*
 * Full-screen camera screen that takes one JPEG photo, saves it to external storage and then
 * closes. onCreate sets up the window and registers surfaceCallback, which owns the Camera: it
 * opens it when the preview surface is created, sets sizes and starts the preview when the surface
 * changes, and releases it when the surface is destroyed. A button tap or the hardware camera key
 * calls takePicture, which asks the camera for a JPEG through photoCallback. photoCallback hands
 * the bytes to SavePhotoTask, restarts the preview and clears takingPicture. The task writes the
 * file off the UI thread, and onPostExecute then closes the activity.
 */
package com.alvoFen;

import android.app.Activity;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PictureCapture
			extends Activity
{
	
	private SurfaceView preview=null;
	private SurfaceHolder previewHolder=null;
	/**
	 * Null before surfaceCreated and after surfaceDestroyed; takePicture checks this before using
	 * it.
	 */
	private Camera camera=null;
	/**
	 * True from a takePicture request until onPictureTaken runs, which blocks a second request
	 * while one is in flight.
	 */
	private boolean takingPicture=false;
	
	private View.OnClickListener takePictureBtnClickListener = new View.OnClickListener() 
	{	public void onClick(View v) {takePicture();}
	};
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Replaces the default handler for uncaught exceptions on every thread of the process,
        // passing it a local log path and an upload address.
        Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler(
				WetCement.LOCAL_LOG_PATH, "http://errorlog.example/upload.php"));

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        
        
        // Window features must be requested before setContentView below, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        requestWindowFeature(Window.FEATURE_PROGRESS);

        setContentView(R.layout.camera);

        preview=(SurfaceView)findViewById(R.id.preview);
        previewHolder=preview.getHolder();
        previewHolder.addCallback(surfaceCallback);
        // Older Android versions need push buffers for a surface to show a camera preview; newer
        // ones ignore this setting.
        previewHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        findViewById(R.id.take_btn).setOnClickListener(takePictureBtnClickListener);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
      boolean result = true;
      // The camera key is consumed by returning true; every other key gets the default Activity
      // handling and its result.
      if (keyCode == KeyEvent.KEYCODE_CAMERA) {
          takePicture();
      }
      else {
        result = super.onKeyDown(keyCode, event);
      }
      return result;
    }
	 
	private void takePicture() {
		// A tap or key press before the camera opens, or while a picture is being taken, is ignored.
		if (camera != null && !takingPicture) {
			takingPicture = true;
			// Only the JPEG callback is given, so the photo arrives once, as compressed bytes, in
			// photoCallback.
			camera.takePicture(null, null, photoCallback);
		}
	}
	
	
	 SurfaceHolder.Callback surfaceCallback=new SurfaceHolder.Callback() {
		    public void surfaceCreated(SurfaceHolder holder) {
		      // With no argument, Camera.open() opens the first back-facing camera.
		      camera=Camera.open();
		      try {
		        camera.setPreviewDisplay(previewHolder);
		      }
		      catch (Throwable t) {
		        // A failure here is logged and shown as a toast, but the camera stays open and
		        // surfaceChanged still runs with it.
		        Log.e("PictureDemo-surfaceCallback",
		                                    "Exception in setPreviewDisplay()", 
		                                     t);
		        Toast.makeText(PictureCapture.this, 
		                                t.getMessage(), Toast.LENGTH_LONG)
		                           .show(); 
		      }  
		    }

		    public void surfaceChanged(SurfaceHolder holder,
		                                       int format, int width,
		                                       int height) {
		    	 // Picks the first picture size in list order that fits the surface, then the
		    	 // first preview size that fits inside that picture size. Example: an 800x480
		    	 // surface skips 1280x960, 1280x768 and 1024x768 and takes 800x480 pictures; it
		    	 // then skips the 1280x720 preview and takes 800x480. If no picture size fits, or
		    	 // every pair is rejected, no parameters are applied and no preview starts.
		    	 Camera.Parameters parameters = camera.getParameters();

		         // Local width and height pair, used only by the two candidate lists below.
		         class MSize
		         {
		        	 public int width;
		        	 public int height;
		        	 MSize(int w, int h)
		        	 {
		        		 this.width = w;
		        		 this.height = h;
		        	 }
		         }
		         
		         List<MSize> previewSizes = new ArrayList<MSize> ();    // Predefined sizes of preview in priority descending order
		         previewSizes.add(new MSize(1280,720));
		         previewSizes.add(new MSize(800,480));
		         previewSizes.add(new MSize(768,432));
		         previewSizes.add(new MSize(720,480));
		         previewSizes.add(new MSize(640,480));
		         previewSizes.add(new MSize(576,432));
		         previewSizes.add(new MSize(480,320));
		         previewSizes.add(new MSize(400,240));
		         previewSizes.add(new MSize(384,288));
		         previewSizes.add(new MSize(352,288));
		         previewSizes.add(new MSize(320,240));
		         previewSizes.add(new MSize(272,272));
		         previewSizes.add(new MSize(240,240));
		         previewSizes.add(new MSize(240,160));
		         previewSizes.add(new MSize(176,144));
		         
		         List<MSize> pictureSizes = new ArrayList<MSize> ();    // Predefined sizes of picture
		         pictureSizes.add(new MSize(1280,960));
		         pictureSizes.add(new MSize(1280,768));
		         pictureSizes.add(new MSize(1024,768));
		         pictureSizes.add(new MSize(800,480));
		         pictureSizes.add(new MSize(640,480));
		         pictureSizes.add(new MSize(640,384));
		         pictureSizes.add(new MSize(512,384));
		         pictureSizes.add(new MSize(480,320));
		         pictureSizes.add(new MSize(400,400));
		         pictureSizes.add(new MSize(320,240));
		         pictureSizes.add(new MSize(272,272));
		         
		         for(MSize pSize : pictureSizes)     // Select widest (in terms of surface extentions), but not more, than parent
		         {
		        	 if(pSize.width <= width && pSize.height <= height)
		        	 {
				         // Each fitting picture size scans the whole preview list again, so a pair
				         // the camera rejects moves on to the next preview size before trying a
				         // smaller picture size.
				         for(MSize prewSize : previewSizes)
					        	 if(prewSize.width <= pSize.width && prewSize.height <= pSize.height)
					        	 {			        	        	
					        		 try
						        	 {
										 parameters.setPreviewSize(prewSize.width, prewSize.height);
								         
								         parameters.setPictureFormat(ImageFormat.JPEG);
								         parameters.setPictureSize(pSize.width, pSize.height);
					
								
								         camera.setParameters(parameters);
								         // Starts the preview only after the parameters are
								         // accepted; if setParameters throws, this is skipped and
								         // the catch below runs.
								         camera.startPreview();
								         
								         Log.w("PictureCapture.surfaceChanged", "Success in setParameters(preview("+prewSize.width+"x"+prewSize.height+"), picture("+pSize.width+"x"+pSize.height+"))");
			
								         // Stops at the first accepted pair so no later, smaller
								         // pair overwrites it.
								         return;
						        	 }
						        	 catch(Exception e)
						        	 {
						        		 // Logged only; the loops go on with the next candidate.
						        		 Log.e("PictureCapture.surfaceChanged", "Exception in setParameters(preview("+prewSize.width+"x"+prewSize.height+"), picture("+pSize.width+"x"+pSize.height+"))", e);
						        	 }	        		 
					        	 }
		        	 }
		         }
		    }

		    public void surfaceDestroyed(SurfaceHolder holder) {
		      // Stopping and releasing frees the camera for other apps, and setting the field to
		      // null makes takePicture ignore input from then on.
		      camera.stopPreview();
		      camera.release();
		      camera=null;
		    }
	};
	
	Camera.PictureCallback photoCallback=new Camera.PictureCallback() 
	{
    	// Camera callbacks run on the thread that opened the camera, which here is the UI thread,
    	// so the file write is moved to a background task.
    	public void onPictureTaken(byte[] data, Camera camera)
    	{
    		new SavePhotoTask().execute(data);
			// The camera stops the preview after a picture is taken, so it is restarted here,
			// before takingPicture is cleared to allow the next shot.
			camera.startPreview();
			takingPicture = false;
    	}
	};
	
	   /**
	    * Takes the JPEG bytes; its result is an error message, or null on success.
	    */
	   class SavePhotoTask extends AsyncTask<byte[], String, String> {
		      
			 protected String doInBackground(byte[]... jpeg) {
	        	 // Name used if formatting the date throws.
	        	 String fileName="image";
	 	    	try{
	 	    	 // HH is the 24-hour clock. Shots in the same second get the same name, and the
	 	    	 // older file is replaced.
	 	    	 fileName = new SimpleDateFormat ( "yyyyMMddHHmmss" ).format (new Date ( )) ;
	 	    		
	 	    	}catch(Exception e)
	 	    	{
	 	    		e.printStackTrace();
	 	    	}         
	 	    	 
	         	// Fixed absolute path; if the directory still does not exist after mkdirs, opening
	         	// the stream below throws an IOException that becomes the result.
	         	File sdImageMainDirectory = new File("/sdcard/data/wetcement/files");
	         	sdImageMainDirectory.mkdirs();
	     
	    	    File photo=new File(sdImageMainDirectory.toString() +"/"+fileName+".jpg");
	    	            	    	    
	    	    if (photo.exists()) {
	    	    	photo.delete();
	    	    }
	      
	    	    try {
	    	      FileOutputStream fos = new FileOutputStream(photo.getPath());
	 
	    	      try {
	    	        // Only the first argument is written; execute is called with a single array.
	    	        fos.write(jpeg[0]);
	    	      }
	    	      finally {
	    	        // Runs even if write throws; an IOException from either call reaches the outer
	    	        // catch.
	    	        fos.close();
	    	      }
	    	    }
	    	    catch (IOException e) {
	    	      Log.e("PictureDemo", "Exception in photoCallback", e);
	    	      // Shown as a toast by onPostExecute; a null message shows no toast.
	    	      return e.getMessage();
	    	    }
	 		// Null tells onPostExecute the save succeeded.
	 		return null;
			 }

			 /**
			  * Runs on the UI thread once doInBackground returns.
			  */
			 protected void onPostExecute(String result) {
				 // Closes the screen after every save attempt; a failed write is shown first.
				 if (result != null) {
					 Toast.makeText(PictureCapture.this, result, Toast.LENGTH_LONG).show();
				 }
				 finish();
			 }
	     }

	

}
