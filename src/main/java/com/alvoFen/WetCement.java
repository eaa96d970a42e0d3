/*
 * Drives one map-based activity that posts the phone's position with a note to a web API, fetches
 * nearby reported locations as JSON into a list and onto a shared map, keeps a paged gallery of
 * images copied to local storage, and saves notification settings that start or stop a background
 * service. Every panel lives in one layout; gotoScreen and gotoGaleryScreen show one panel by
 * index and hide the rest, so the index constants must match the order of the screens and gScreens
 * lists built in onCreate. Network and geocoder calls run on worker threads and come back to the
 * UI thread through Handlers, runOnUiThread or the returnRes runnable. The current position, the
 * selected cement position, the gallery file list and the settings are shared fields read by
 * overlays, request builders and listeners alike.
 */
package com.alvoFen;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.alvoFen.notifyService.WetCementLocalService;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends MapActivity because the layout holds a MapView, which the Maps library only allows
 * inside a MapActivity; that base class also requires isRouteDisplayed.
 */
public class WetCement extends MapActivity {
	
	
    /**
     * Indexes into the screens list; the order must match the adds in onCreate, e.g. FIND_MAP_SCR
     * = 6 is the seventh view added, find_map_screen.
     */
    private static final int LOGO_SCR = 0;
	private static final int HELP_SCR = 1;
	private static final int TAG_SCR = 2;
	private static final int VERIFY_SCR = 3;
	private static final int FIND_SCR = 4;
	private static final int FIND_RESULT_SCR = 5;
	private static final int FIND_MAP_SCR = 6;
	private static final int SETTINGS_SCR = 7;
	private static final int GALLERY_SCR = 8;
	
	// gallery sub-screens
	private static final int GALLERY_MAIN_SCR = 0;
	/**
	 * Indexes into gScreens the same way, so GALLERY_MAIN_SCR (0) is gallery_main_screen, the
	 * first view added there.
	 */
	private static final int GALLERY_VIEW_SCR = 1;
	private static final int GALLERY_ADD_SCR = 2;
	private static final int GALLERY_TAKE_SCR = 3;
	
	
	/**
	 * Request codes for startActivityForResult; onActivityResult copies a picked image only for
	 * GALLERY_ACTIVITY but rereads the image folder for any code.
	 */
	private static final int CAMERA_ACTIVITY = 5;
	private static final int GALLERY_ACTIVITY = 10;
	
	/**
	 * Milliseconds each logo stays up; the two logos together last about five seconds before the
	 * tag screen appears.
	 */
	private static final int LOGO_DELAY = 2500;
	
	/**
	 * NO_SETTINGS is the radius read back when nothing was ever saved, and it is what makes the
	 * splash handler ask the first-run question; SETTINGS_OFF records an explicit refusal.
	 */
	public static final int NO_SETTINGS = 0;
	public static final int SETTINGS_OFF = 1;
	
	/**
	 * Going by the names these count 30-second steps, e.g. 10 for five minutes and 120 for one
	 * hour.
	 */
	public static final int SETTINGS_30SECONDS = 1;
	public static final int SETTINGS_1MINUTE = 2;
	public static final int SETTINGS_5MINUTES = 10;
	public static final int SETTINGS_10MINUTES = 20;
	public static final int SETTINGS_30MINUTES = 60;
	public static final int SETTINGS_1HOUR = 120;
	public static final int SETTINGS_2HOUR = 240;
	public static final int SETTINGS_3HOUR = 360;
	public static final int SETTINGS_4HOUR = 480;
	
	
	/**
	 * Radius codes continue after SETTINGS_OFF (1), so a code minus one is its position in the
	 * radius settings spinner: SETTINGS_1MILE (2) is position 1 and SETTINGS_ANY (6) is position
	 * 5.
	 */
	public static final int SETTINGS_1MILE = 2;
	public static final int SETTINGS_5MILES = 3;
	public static final int SETTINGS_10MILES = 4;
	public static final int SETTINGS_20MILES = 5;
	public static final int SETTINGS_ANY = 6;
	
	
	/**
	 * All top-level panels indexed by the *_SCR constants; gotoScreen hides each one and then
	 * shows a single entry.
	 */
	private ArrayList<View> screens;
	/**
	 * Gallery sub-panels indexed by the GALLERY_*_SCR constants.
	 */
	private ArrayList<View> gScreens;
	
	
	/**
	 * Shown by initFind while a search runs and dismissed by returnRes on the UI thread.
	 */
	private ProgressDialog m_ProgressDialog = null;
	/**
	 * Replaced by a new list in find or findNotifi on the worker thread; returnRes then copies its
	 * items into the adapter.
	 */
	private ArrayList<SearchResult> searchResults = null;
    private SearchResultAdapter s_adapter;
    /**
     * Built anew in each initFind call; when run it picks the notification-radius search or the
     * spinner-driven search.
     */
    private Runnable viewSearchResults;
    
    /**
     * Static so the address-search Handler can dismiss it after the worker thread finishes.
     */
    private static ProgressDialog pd;
    private Thread searchAdress;
    private Geocoder gc;
    
    private List<Address> foundAdresses;

    /**
     * Microdegree point from the last GPS fix, a fallback point or a later location update; it is
     * the origin sent with posts and searches and the start of the directions link.
     */
    private GeoPoint currentPosition = null;
    /**
     * Point of the selected or passed-in location; CementLocationOverlay reads it at draw time and
     * the directions link uses it as the destination.
     */
    private GeoPoint cementPosition = null;
  //----------------------------gallery--------------------------------------//
    public  static Uri[] galleryImages;
    /**
     * The eight thumbnail ImageViews of one gallery page; their count is the page size used for
     * paging and index math.
     */
    private ArrayList<View> gallery;
    /**
     * Zero-based page; static, so it lasts as long as the process, and only the arrow buttons move
     * it.
     */
    private static int galleryPage = 0;
  //-------------------------------------------------------------------------//
    
    private static int notificationRadius;
    /**
     * Unlike the radius, the refresh and GPS values are stored as raw spinner positions and
     * restored straight into setSelection.
     */
    private static int notificationRefresh;
    private static int notificationGPSUpdate;
  
    /**
     * Sent as the "time" parameter of both location searches.
     */
    public static final String DRY_TIME = "5";
    /**
     * Base URL; request paths such as "save_data.php" are appended to it.
     */
    public static final String HOST = "http://service.example/webapi/";
    public static final String SERVER_LOG_PATH = "http://logs.example/ErrorLog/upload.php";
    
    public static final String LOCAL_LOG_PATH = null;
    
    
    
    /**
     * Set when the launch intent carries extras; the splash and first-run question are then
     * skipped and the map opens at the given point.
     */
    private boolean gotoMapDirectly = false;
    /**
     * Tells the back-to-results button and initFind's worker to run the search based on the stored
     * radius, since no result list exists yet in this launch.
     */
    private boolean startedFromNotifyServise = false;
    
    /* initializing configuration variables */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout must be set before any findViewById call below.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        
        // Installed first so uncaught exceptions on any thread from here on, including the worker
        // threads started later, reach this handler.
        Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler(LOCAL_LOG_PATH, SERVER_LOG_PATH));
		
        // Restored before the spinners are positioned, since their selections come from these
        // static fields.
        reStoreSettings();
        
        gotoMapDirectly = false;
        // Any non-null extras bundle takes this path; a missing coordinate key reads as 0.
        Bundle extras = getIntent().getExtras(); 

        if(extras !=null)
        {
            // Coordinates arrive already in microdegrees, e.g. 51500000 for 51.5 degrees.
            int lat = extras.getInt("com.alvoFen.notifyService.LAT");
            int lng = extras.getInt("com.alvoFen.notifyService.LNG");
            cementPosition = new GeoPoint(lat, lng);
            gotoMapDirectly = true;
            startedFromNotifyServise = true;
        }
        
        Spinner s1 = (Spinner) findViewById(R.id.radiusSettingsSpinner);
        // Radius code to spinner position, e.g. SETTINGS_5MILES (3) selects position 2.
        s1.setSelection(notificationRadius-1);
        
        Spinner s2 = (Spinner) findViewById(R.id.notificationSettingsSpinner);
        s2.setSelection(notificationRefresh);
        
        Spinner s3 = (Spinner) findViewById(R.id.gpsSettingsSpinner);
        s3.setSelection(notificationGPSUpdate);
        
        // The order of these adds defines the *_SCR constants; inserting a screen shifts every
        // later index.
        screens = new ArrayList<View>();
        screens.add(findViewById(R.id.logo_screen));
        screens.add(findViewById(R.id.help_screen));
        screens.add(findViewById(R.id.tag_screen));
        screens.add(findViewById(R.id.verify_screen));
        screens.add(findViewById(R.id.find_screen));
        screens.add(findViewById(R.id.find_result_screen));
        screens.add(findViewById(R.id.find_map_screen));
        screens.add(findViewById(R.id.settings_screen));
        screens.add(findViewById(R.id.gallery_screen));
        
        // Order here defines the GALLERY_*_SCR constants.
        gScreens = new ArrayList<View>();
        gScreens.add(findViewById(R.id.gallery_main_screen));
        gScreens.add(findViewById(R.id.gallery_view_screen));
        gScreens.add(findViewById(R.id.gallery_add_screen));
        gScreens.add(findViewById(R.id.gallery_take_screen));
        
//----------------sets listeners--------------------------------------------//
     
        findViewById(R.id.search_btn).setOnClickListener(findBtnClickListener);
        findViewById(R.id.post_btn).setOnClickListener(postBtnClickListener);
        findViewById(R.id.post_verifed_btn).setOnClickListener(postVerBtnClickListener);
        findViewById(R.id.back_to_result_btn).setOnClickListener(backToResultsClickListener);
        findViewById(R.id.update_loc_btn).setOnClickListener(updateLocationClickListener);
        findViewById(R.id.exit_btn).setOnClickListener(exitBtnClickListener);
		findViewById(R.id.add_image_btn).setOnClickListener(addPictureBtnClickListener);
        findViewById(R.id.return_btn).setOnClickListener(returnToGalleryBtnClickListener);
        findViewById(R.id.left_btn).setOnClickListener(galleryArrowBtnClickListener);
        findViewById(R.id.right_btn).setOnClickListener(galleryArrowBtnClickListener);
        findViewById(R.id.more_map_btn).setOnClickListener(showGoogleMapOnClickListener);
        findViewById(R.id.set_settings_btn).setOnClickListener(setSetttingsBtnClickListener);
        findViewById(R.id.email_btn).setOnClickListener(emailBtnClickListener);
        findViewById(R.id.take_new_picture_btn).setOnClickListener(takeNewPictureBtnClickListener);
        findViewById(R.id.upload_from_phone_btn).setOnClickListener(uploadFromPhoneBtnClickListener);
        
        // images 
        gallery = new  ArrayList<View>();
        gallery.add(findViewById(R.id.gallery_img_0));
        gallery.add(findViewById(R.id.gallery_img_1));
        gallery.add(findViewById(R.id.gallery_img_2));
        gallery.add(findViewById(R.id.gallery_img_3));
        gallery.add(findViewById(R.id.gallery_img_4));
        gallery.add(findViewById(R.id.gallery_img_5));
        gallery.add(findViewById(R.id.gallery_img_6));
        gallery.add(findViewById(R.id.gallery_img_7));
        
        // All thumbnails share one listener, which finds the image through the index tag that
        // updateGallery sets.
        for(int i=0;i<gallery.size();i++)
        {
        	gallery.get(i).setOnClickListener(fullImageOnClickListener);
        }
        // Fills galleryImages before any paging or thumbnail code reads its length.
        readImgs();
 //---------------------------------------------------------------------------//
      
        try
		{
	        // The last known GPS fix can be null, e.g. before any fix; the call on it then throws
	        // and the catch below builds a fixed point instead.
	        LocationManager mlocManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
			Location loc = mlocManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			// Degrees to the integer microdegrees GeoPoint takes; the cast truncates toward zero,
			// e.g. 12.3456789 becomes 12345678.
			currentPosition = new GeoPoint((int)(loc.getLatitude() * 1E6), 
											(int)(loc.getLongitude() * 1E6));
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			// fall back to a default position
			String[] coordinates = new String[] { "40.714353" , "-74.005973" };
			
			// Built the same way as a real fix so later code always finds a non-null
			// currentPosition.
			double lat = Double.parseDouble(coordinates[0]);
			double lng = Double.parseDouble(coordinates[1]);
			currentPosition = new GeoPoint(
					(int) (lat * 1E6), 
					(int) (lng * 1E6));
			Log.d("WetCement", "Point Created");
			
		}
        
        // The one MapView, shared by the tag screen and the find map screen.
        MapView mv = (MapView)findViewById(R.id.simpleGM_map);
        MapController mc = mv.getController();
		// The overlay reads currentPosition at every draw, so later position changes show without
		// replacing it.
		mv.getOverlays().add(new MyLocationOverlay());
		
		// Three levels below the map's maximum zoom; the same level is used wherever the map is
		// recentered.
		mc.setZoom(mv.getMaxZoomLevel()-3);
        mv.setBuiltInZoomControls(true);
        mv.setSatellite(false);
        mc.animateTo(currentPosition);
         
          
//----------------------search by address---------------------------------------------------//        
        gc = new Geocoder(getApplicationContext(), Locale.getDefault());
//-------------------------------------------------------------------------------------------//
        gotoGaleryScreen(GALLERY_MAIN_SCR);
        
        // A location given in the extras goes straight to the map with its marker, skipping the
        // splash and the first-run question.
        if (gotoMapDirectly == true)
        {
        	// initialise map with the cement point received from the notification service
	        // Uses the same map as above, so both the position marker and the cement marker are
	        // drawn.
			mv.getOverlays().add(new CementLocationOverlay());
			
			mc.setZoom(mv.getMaxZoomLevel()-3);
			mv.setBuiltInZoomControls(true);
			mv.setSatellite(false);
			mc.animateTo(cementPosition);
			
			gotoScreen(FIND_MAP_SCR);
        }
        else
        {
        	gotoScreen(LOGO_SCR);
    		// Sleeps off the UI thread so the logo stays responsive, then signals preHandler.
    		new Thread(new Runnable() {
    		    public void run() {
    		    	try 
    				{
    					Thread.sleep(LOGO_DELAY);
    					// The Handler was created on the UI thread, so handleMessage runs there
    					// and may change views.
    					preHandler.sendEmptyMessage(0);

    				} catch (InterruptedException e) 
    				{
    					e.printStackTrace();
    				}
    		    }
    		}).start();
        }
    }
    
//================================ Screen managment ==============================================//
   
    // shows the second logo, then moves on after a delay
    Handler preHandler = new Handler() {
        // Swaps in the second logo and starts a second timed wait that ends by signalling handler.
        public void handleMessage(Message msg) {
        	findViewById(R.id.logo_screen).
        	setBackgroundResource(R.drawable.logo_2);
        	
        	new Thread(new Runnable() {
    		    public void run() {
    		    	try 
    				{
    					Thread.sleep(LOGO_DELAY);
    					handler.sendEmptyMessage(0);

    				} catch (InterruptedException e) 
    				{
    					e.printStackTrace();
    				}
    		    }
    		}).start();
        }
    };
    
	/**
	 * Ends the splash: asks the first-run notification question if no radius was ever stored, then
	 * shows the tag screen at once, with the dialog on top of it.
	 */
	Handler handler = new Handler() {
        public void handleMessage(Message msg) {
        	if (notificationRadius == NO_SETTINGS)
        	{
        		try
        		{
        		// Any failure building or showing the dialog is swallowed so the tag screen still
        		// appears.
        		AlertDialog.Builder builder = new AlertDialog.Builder(WetCement.this);
        		builder.setMessage("Recieve a notification when you are in the vicinity of Wet Cement?")
        		       .setTitle("Wet Cement Settings")
        		       .setPositiveButton("Yes", dialogClickListener)
        		       .setNegativeButton("No", dialogClickListener)
        		        .show();
        		}
        		catch(Exception ex)
        		{}
        	}
        	
        	gotoScreen(TAG_SCR);
        }
    };
    
	/**
	 * Yes stores a one-mile radius and starts the service, No stores SETTINGS_OFF and stops it;
	 * any other button leaves the radius as it was, but all settings are saved either way.
	 */
	DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
	    public void onClick(DialogInterface dialog, int which) 
	    {
	        switch (which){
	        case DialogInterface.BUTTON_POSITIVE:
	        	notificationRadius = SETTINGS_1MILE;
	        	Log.v(this.getClass().getName(), "onClick: Starting service.");
	        	startService(new Intent(getBaseContext(), WetCementLocalService.class));
	            break;

	        case DialogInterface.BUTTON_NEGATIVE:
	        	notificationRadius = SETTINGS_OFF;
	        	Log.v(this.getClass().getName(), "onClick: Stopping service.");
	        	stopService(new Intent(getBaseContext(), WetCementLocalService.class));
	            //No button clicked
	            break;
	        }
	        
	        // All three values are written together, so the refresh and GPS values are saved as
	        // restored.
	        storeSettings(notificationRadius, notificationRefresh, notificationGPSUpdate);
	    }
	};
	
	// sets the GUI element of a defined screen
	public void gotoScreen(int scr)
	{
		// The map is enabled only on the two screens that show it; on any other screen it is
		// disabled and its zoom buttons are hidden.
		MapView mv = (MapView)findViewById(R.id.simpleGM_map);
		if (scr == TAG_SCR || scr == FIND_MAP_SCR)
        {
        	mv.setEnabled(true);
		}
        else
        {
        	mv.setEnabled(false);
        	mv.getZoomButtonsController().setVisible(false);
        }
		
		// Hides and disables every panel first, so at most one panel ends up visible.
		Iterator<View> itr = screens.iterator();
		while(itr.hasNext())
		{
			View v = itr.next(); 
			v.setVisibility(ViewGroup.INVISIBLE);
			v.setEnabled(false);
		}
		// An index at or past the list size leaves every panel hidden.
		if(screens.size()>scr)
		{
			screens.get(scr).setVisibility(ViewGroup.VISIBLE);
			screens.get(scr).setEnabled(true);
			screens.get(scr).requestFocus();
		}
	}
	
	// sets the GUI element of a gallery screens
	public void gotoGaleryScreen(int scr)
	{
		
		// Only visibility changes here; the gallery sub-panels keep their enabled state.
		Iterator<View> itr = gScreens.iterator();
		while(itr.hasNext())
		{
			View v = itr.next(); 
			v.setVisibility(ViewGroup.INVISIBLE);
		}
		if(gScreens.size()>scr)
		{
			gScreens.get(scr).setVisibility(ViewGroup.VISIBLE);
		}
	}
	
//================================ Buttons managment =========================================================//
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item clicks are dispatched in onOptionsItemSelected below.
		getMenuInflater().inflate(R.menu.standart_menu, menu);
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true for the five handled items; any other item goes to the superclass.
		boolean result=false;
		
	    switch (item.getItemId())
	    {
		    case R.id.help_menu_item:
		    	gotoScreen(HELP_SCR);
		    	result = true;
		    	break;
		    case R.id.find_menu_item:
		    	gotoScreen(FIND_SCR);
		    	result = true;
		    	break;
		    case R.id.add_menu_item:
		    	gotoScreen(TAG_SCR);
		    	result = true;
		    	break;
		    case R.id.gallery_menu_item:
		    	// Thumbnails are redrawn before the panel is shown so they match the current
		    	// galleryImages and page.
		    	updateGallery();
	    		gotoScreen(GALLERY_SCR);
	    		result = true;
	    		break;
		    case R.id.settings_menu_item:
	    		gotoScreen(SETTINGS_SCR);
	    		result = true;
	    		break;
	    	default:
	    		result = super.onOptionsItemSelected(item);
	    }
	    return result;
	}
	
	// find screen button
	private View.OnClickListener findBtnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			initFind();
		}
	};
	/**
	 * Both arrows share this listener and are told apart by their tags, which must be the strings
	 * "1" (left) and "2" (right); any other number does nothing and a non-numeric tag throws.
	 */
	private View.OnClickListener galleryArrowBtnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			switch(Integer.parseInt((String)v.getTag()))
			{
				case 1: // leftBtn:
					if (galleryPage > 0)
					{
						galleryPage = galleryPage - 1;
						updateGallery();
					}
					break;
				case 2: // rightBtn:
					// The last page index is (count - 1) / page size in integer division; e.g. 20
					// images over 8 slots give 19 / 8 = 2, so pages 0 to 2. With no images it is
					// -1 / 8 = 0, so the arrow does nothing.
					if (galleryPage < ((galleryImages.length - 1)/gallery.size()))
					{
						galleryPage = galleryPage + 1;
						updateGallery();
					}
					break;
			}
		}
	};
	private View.OnClickListener postBtnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Only switches to the verify screen; the request is sent later by the verified-post
			// button.
			initPost();
		}
	};
	
	private View.OnClickListener emailBtnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Opens a chooser of apps that handle ACTION_SEND, with the subject and one recipient
			// preset.
			Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			
			emailIntent.setType("plain/text");
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "alvofen");
			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "info@service.example" });
			startActivity(Intent.createChooser(emailIntent, "Send mail..."));
		}
	};

	// show full size image
	private View.OnClickListener fullImageOnClickListener = new View.OnClickListener() {
		// Shows the tapped file near screen size: a bounds-only decode gives the size, a
		// power-of-two sample size is chosen, and landscape images are turned a quarter turn.
		public void onClick(View v) {
			
			ImageView iv = (ImageView) findViewById(R.id.gallery_full_img);
			// The tag is the image index from updateGallery; an empty slot carries "" instead, the
			// Integer cast then throws and the catch clears the full-size view.
			try 
			{
				BitmapFactory.Options o = new BitmapFactory.Options();
				// Fills outWidth and outHeight without allocating pixel memory.
				o.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(galleryImages[(Integer)v.getTag()].getPath(), o);
			    
				int width=o.outWidth;
			    int height=o.outHeight;
			    
			    Display display = getWindowManager().getDefaultDisplay(); 
				
			    int tmpwidth=width;
			    int tmpheigh=height;
			    int scale = 1;
			    
			    // Doubles the sample size while both halved sides stay at least screen size; e.g.
			    // a 3264x2448 image on a 480x800 display halves once to 1632x1224 (scale 2), then
			    // stops because 1224 / 2 = 612 is below 800.
			    while(true)
			    {
			    	if (tmpwidth/2 < display.getWidth() ||tmpheigh/2 < display.getHeight() )
			    	{
			    		break;
			    	}
			    	tmpwidth/=2;
			    	tmpheigh/=2;
			    	scale*=2;
			    }
				
				BitmapFactory.Options o2 = new BitmapFactory.Options();
				o2.inSampleSize = scale;
				
				Matrix matrix = new Matrix();
				Bitmap resizedBitmap;
				
				// landscape images are rotated to fit the portrait screen
				if (width > height)
				{
					// The rotated copy is made from the sampled decode, which is recycled right
					// away so two full bitmaps are not held longer than needed.
					matrix.postRotate(90);
					Bitmap tmp = BitmapFactory.decodeFile(galleryImages[(Integer)v.getTag()].getPath(), o2);
					resizedBitmap = Bitmap.createBitmap(tmp,0, 0,  tmp.getWidth(), tmp.getHeight(), matrix, true);
					tmp.recycle();
					System.gc();
				}
				else
				{
					resizedBitmap = BitmapFactory.decodeFile(galleryImages[(Integer)v.getTag()].getPath(), o2);
				}
				
				iv.setImageBitmap(resizedBitmap);
				resizedBitmap = null;
				System.gc();
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
				iv.setImageDrawable(null);
			}
			
			// The view sub-panel opens even when decoding failed, showing an empty image.
			gotoGaleryScreen(GALLERY_VIEW_SCR);
		}
	};
	
	/**
	 * The result adapter attaches this to each row's map button with the row's SearchResult as
	 * tag.
	 */
	private View.OnClickListener showOnMapOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			try
			{
				SearchResult s = (SearchResult)v.getTag();
				// If the result's coordinates fail to convert, the catch leaves cementPosition at
				// its earlier value and the map centers there.
				cementPosition = new GeoPoint(
						(int) (s.latitude() * 1E6F), 
						(int) (s.longituge() * 1E6F));
			}
			catch(Exception ex)
			{ex.printStackTrace();}
			
			MapView mv = (MapView)findViewById(R.id.simpleGM_map);
	        MapController mc = mv.getController();
			// The overlay draws whatever cementPosition holds when the map redraws.
			mv.getOverlays().add(new CementLocationOverlay());
			
			mc.setZoom(mv.getMaxZoomLevel()-3);
	        mv.setBuiltInZoomControls(true);
	        mv.setSatellite(false);
	        mc.animateTo(cementPosition);
	        
			gotoScreen(FIND_MAP_SCR);
		}
	};
	
	private View.OnClickListener backToResultsClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// After a launch with extras no result list exists yet, so a fresh search runs instead
			// of showing an empty results panel.
			if (startedFromNotifyServise == true)
			{
				initFind();
				startedFromNotifyServise = false;
			}
			else
			{
				gotoScreen(FIND_RESULT_SCR);
			}
		}
	};
	
	private View.OnClickListener showGoogleMapOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Builds a directions link from currentPosition to cementPosition in decimal degrees;
			// both positions must be set.
			String url = "http://maps.google.com/maps?f=d&hl=en&saddr=";
			// Microdegrees back to degrees, e.g. 51500000 / 1E6 = 51.5.
			url += currentPosition.getLatitudeE6()/1E6 + "," 
					+ currentPosition.getLongitudeE6()/1E6;
			url += "&daddr=" + cementPosition.getLatitudeE6()/1E6 + "," 
					+ cementPosition.getLongitudeE6()/1E6;
			url += "&ie=UTF8&om=0&output=kml";
			
			Log.d("Map URL:", url);
			try
			{
	        	// If no app can open the link, the exception is ignored and nothing happens.
	        	startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url)));
			}
			catch(Exception ex)
			{}
		}
	};
	
	// post button
	private View.OnClickListener postVerBtnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// The network request runs off the UI thread; post() returns to the tag screen on it.
			new Thread(new Runnable() {
				public void run() {
					post();
				}
			}).start();
		}
	};
	
	// back button
	private View.OnClickListener exitBtnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			gotoScreen(TAG_SCR);
		}
	};
	
	// add picture button
	private View.OnClickListener addPictureBtnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			gotoGaleryScreen(GALLERY_ADD_SCR);
		}
	};
	
	// return to gallery button
	private View.OnClickListener returnToGalleryBtnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			updateGallery();
			gotoGaleryScreen(GALLERY_MAIN_SCR);
		}
	};
	
	// take new picture button
	private View.OnClickListener takeNewPictureBtnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			
			// The result comes back under CAMERA_ACTIVITY, for which onActivityResult only rereads
			// the folder and refreshes the thumbnails.
			startActivityForResult(new Intent(getBaseContext(), PictureCapture.class), CAMERA_ACTIVITY);
		}
	};
	
	// upload from phone button
	private View.OnClickListener uploadFromPhoneBtnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
	        
			Intent intent = new Intent();
            intent.setType("image/*");
            // The picked image's Uri comes back in onActivityResult under GALLERY_ACTIVITY and is
            // copied by storeFile.
            intent.setAction(Intent.ACTION_GET_CONTENT);
            //call android default gallery
            startActivityForResult(Intent.createChooser(intent, "Select Picture"), GALLERY_ACTIVITY);
		}
	};
	
	// save settings button
	private View.OnClickListener setSetttingsBtnClickListener = new View.OnClickListener() {
		// Turns the radius spinner position into a stored code (position + 1), saves all settings
		// and starts or stops the service to match; e.g. position 3 gives SETTINGS_10MILES (4).
		public void onClick(View v) {
			Spinner s1 = (Spinner) findViewById(R.id.radiusSettingsSpinner);
	        switch(s1.getSelectedItemPosition())
	        {
		        case 0:
		        	notificationRadius = SETTINGS_OFF;
		        	break;
		        case 1:
		        	notificationRadius = SETTINGS_1MILE;
		        	break;
		        case 2:
		        	notificationRadius = SETTINGS_5MILES;
		        	break;
		        case 3:
		        	notificationRadius = SETTINGS_10MILES;
		        	break;
		        case 4:
		        	notificationRadius = SETTINGS_20MILES;
		        	break;
		        case 5:
		        	notificationRadius = SETTINGS_ANY;
		        	break;
		        default:
		        	notificationRadius = SETTINGS_ANY;
		        
	        }
	        
	        Spinner s2 = (Spinner) findViewById(R.id.notificationSettingsSpinner);
	        // Stored as spinner positions and read back directly in onCreate.
	        notificationRefresh = s2.getSelectedItemPosition();
	        
	        Spinner s3 = (Spinner) findViewById(R.id.gpsSettingsSpinner);
	        notificationGPSUpdate = s3.getSelectedItemPosition();
	        
		        // Any radius except SETTINGS_OFF keeps the service running.
		        if(notificationRadius != SETTINGS_OFF)
		        {
		        	startService(new Intent(getBaseContext(), WetCementLocalService.class));
		        }
		        else
		        {
		        	stopService(new Intent(getBaseContext(), WetCementLocalService.class));
		        }
		        
		        Log.d("Settings", "Notification radius: " + notificationRadius);
		        
		        storeSettings(notificationRadius, notificationRefresh, notificationGPSUpdate);
	        
	        Toast.makeText(WetCement.this, "Settings saved", Toast.LENGTH_SHORT).show();
		}
	};

	// init values for find operation
	private void initFind()
	{
		// A new, empty list and adapter each time, so results of an earlier search are cleared
		// before this one fills in.
		this.searchResults = new ArrayList<SearchResult>();
    	this.s_adapter = new SearchResultAdapter(this,R.layout.row,searchResults);
    	ListView l = (ListView)findViewById(R.id.sresult_list);
    	l.setAdapter(this.s_adapter);
    	
    	 // The worker reads the notification flag once, runs one search and clears the flag, so
    	 // later searches use the on-screen spinners.
    	 viewSearchResults = new Runnable(){
             public void run() {
            	 
            	 if(startedFromNotifyServise == true)
            	 {
            		 findNotifi();
            		 startedFromNotifyServise = false;
            	 }
            	 else
            	 {
            		 find();
            	 }
             }
         };
         
         // The search runs off the UI thread; find and findNotifi post returnRes when done.
         new Thread(null, viewSearchResults, "MagentoBackground").start();
         // Not dismissed here; returnRes closes it and shows the result panel.
         m_ProgressDialog = ProgressDialog.show(this,    
               "Please wait...", "Retrieving data ...", true);
	}
	
	
	// shows the post verification screen
	private void initPost()
	{
		gotoScreen(VERIFY_SCR);
	}
	
	
	
	// list view adapter for search results
	private class SearchResultAdapter extends ArrayAdapter<SearchResult> {

        /**
         * The list passed to ArrayAdapter; getView reads rows from it, and returnRes grows it
         * through add().
         */
        private ArrayList<SearchResult> items;

        public SearchResultAdapter(Context context, int textViewResourceId, ArrayList<SearchResult> items) 
        {
                super(context, textViewResourceId, items);
                this.items = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) 
        {
                // Reuses a recycled row view when the list offers one and inflates R.layout.row
                // only otherwise.
                View v = convertView;
                if (v == null) {
                    LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = vi.inflate(R.layout.row, null);
                }
                SearchResult s = items.get(position);
                if (s != null) {
                	
                	TextView it = (TextView) v.findViewById(R.id.index);
                	TextView dt = (TextView) v.findViewById(R.id.dries);
                	TextView lt = (TextView) v.findViewById(R.id.located);
                	TextView nt = (TextView) v.findViewById(R.id.note);
                	ImageButton mb = (ImageButton) v.findViewById(R.id.view_on_map_btn);
                	
                	if(it != null){
                		// Shows the zero-based position, e.g. "0." for the first row.
                		it.setText(String.valueOf(position)+".");
                	}
                	if(dt != null) {
                		dt.setText(s.dries());
                	}
                	if(lt != null) {
                		lt.setText(s.distance());
                	}
                	if(nt != null) {
                		nt.setText(s.notes());
                	}
                	
                	// The tag carries this row's SearchResult to showOnMapOnClickListener; a
                	// recycled row gets the new row's result.
                	if(mb != null) {
                		mb.setOnClickListener(showOnMapOnClickListener);
                		mb.setTag(s);
                	}
                	
                }
                return v;
        }
	}
	
	/**
	 * Unregisters the location listener in case a requested fix never arrived.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		((LocationManager)getSystemService(Context.LOCATION_SERVICE)).removeUpdates(mLocationListener);
	}
	
	@Override
	protected boolean isRouteDisplayed() {
		// No route is drawn on the map, so this reports false as MapActivity requires.
		return false;
	}
	// drawing location on the map
	protected class MyLocationOverlay extends Overlay {
		 /**
		  * Draws the position marker at currentPosition on every map redraw; nothing is drawn
		  * while it is null.
		  */
		 @Override
		    public boolean draw(Canvas canvas, MapView mapView, 
    		boolean shadow, long when) {
	
			Paint paint = new Paint();
			super.draw(canvas, mapView, shadow);  
			// convert the location to screen pixels
			Point myScreenCoords = new Point();
			if (currentPosition != null)
			{
				// Projects the point to screen pixels for the current pan and zoom.
				mapView.getProjection().toPixels(currentPosition, myScreenCoords);
				
				paint.setARGB(255, 0, 0, 0);
				paint.setTextSize(14);
				paint.setFakeBoldText(true);
				// The marker bitmap is decoded again on every draw.
				Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.position_marker);
				// The bitmap's corner sits 35 pixels left of and above the projected point.
				canvas.drawBitmap(bmp, myScreenCoords.x - 35, myScreenCoords.y - 35, paint);
			}
			// Returning true asks the map to draw again right away.
			return true;
		}
	}
	
	/**
	 * Same drawing as MyLocationOverlay but for cementPosition, with its own marker offset by 12
	 * pixels.
	 */
	protected class CementLocationOverlay extends Overlay {
		 @Override
		    public boolean draw(Canvas canvas, MapView mapView, 
	  		boolean shadow, long when) {

				Paint paint = new Paint();
				super.draw(canvas, mapView, shadow);  
				// convert the location to screen pixels
				Point myScreenCoords = new Point();
				if (cementPosition != null)
				{
					mapView.getProjection().toPixels(cementPosition, myScreenCoords);
					
					paint.setARGB(255, 0, 0, 0);
					paint.setTextSize(14);
					paint.setFakeBoldText(true);
					Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.cement_marker);
					canvas.drawBitmap(bmp, myScreenCoords.x - 12, myScreenCoords.y - 12, paint);

				}
				return true;
			}
		}
	
	//================================ WetCement List =========================================================//
	
	private View.OnClickListener updateLocationClickListener = new View.OnClickListener() {
		// Asks GPS for updates at most every 100 ms or 1 m; mLocationListener unregisters itself
		// after the first fix, so each click gives one recentering.
		public void onClick(View v) {
	    	 ((LocationManager)getSystemService(Context.LOCATION_SERVICE)).requestLocationUpdates( LocationManager.GPS_PROVIDER, 100, 1, mLocationListener);
		}
	};
	
	/**
	 * Set on the sort spinner during the first find; any later selection reruns the whole search.
	 */
	private AdapterView.OnItemSelectedListener sortSpinnerOnitemSelectedListener = new AdapterView.OnItemSelectedListener() {
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			initFind();	
		}
		public void onNothingSelected(AdapterView<?> parent) {}
	};
			
			
	// takes a single location update and recenters the map on it
	private LocationListener mLocationListener = new LocationListener() {
		// Turns the fix into microdegrees, recenters the map with a position overlay and
		// unregisters itself so no more fixes arrive.
		public void onLocationChanged(Location location) {
			try
			{
				// If the conversion throws, currentPosition keeps its old value and the map
				// recenters there.
				currentPosition = new GeoPoint(
		                 
		                        (int) (location.getLatitude() * 1E6), 
		                        (int) (location.getLongitude() * 1E6));
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
			
			
	        MapView mv = (MapView)findViewById(R.id.simpleGM_map);
	        MapController mc = mv.getController();
			mv.getOverlays().add(new MyLocationOverlay());
			
			mc.setZoom(mv.getMaxZoomLevel()-3);
	        mv.setBuiltInZoomControls(true);
	        mv.setSatellite(false);
	        mc.animateTo(currentPosition);
	        
		    ((LocationManager)getSystemService(Context.LOCATION_SERVICE)).removeUpdates(mLocationListener);
	    	 
		}
		public void onStatusChanged(String provider, 
				  int status, Bundle extras) {}
	
		public void onProviderEnabled(String provider) {}
		public void onProviderDisabled(String provider) {}
		
	};
	
	// search for adress results
	private void search()
	{
		
		// Not cancelable, so only showAdressResults can close it.
		pd = ProgressDialog.show(this, "Working..", "Searching your address", true,
                false);
		    	
		// Reverse geocoding blocks, so it runs on a worker thread; it asks for at most five
		// addresses near currentPosition.
		searchAdress = new Thread(){
			public void run() 
			{
				try
				{
					double lat = currentPosition.getLatitudeE6() / 1E6;
					double lng = currentPosition.getLongitudeE6()/ 1E6;
					foundAdresses = gc.getFromLocation(lat, lng, 5);
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
				
				// Sent even after an exception; foundAdresses then keeps its earlier value, which
				// may be null.
				showAdressResults.sendEmptyMessage(0);
			}
		};
		
		searchAdress.start();
	}
	
	private Handler showAdressResults = new Handler() {
        // Runs on the UI thread: dismisses the dialog, then walks the addresses, or shows an error
        // when none came back.
        public void handleMessage(Message msg) {
        	pd.dismiss();
    		
    		if(foundAdresses != null && foundAdresses.size() != 0)
    		{
    			for(int i = 0; i < foundAdresses.size(); i++)
    			{
    				Address x = foundAdresses.get(i);
    				String result = "";
                    
                    // getMaxAddressLineIndex is the last line's index, so +1 covers every line; it
                    // is -1 for an address with no lines, giving no iterations.
                    for(int j = 0; j < x.getMaxAddressLineIndex()+1; j++)
                    { 
                            result += x.getAddressLine(j) + "\n";
                    
                    }
    			}
    		}
    		else
    		{
    			Dialog locationError = new AlertDialog.Builder(WetCement.this)
                .setIcon(0)
                .setTitle("Error")
                .setPositiveButton("ok", null)
                .setMessage("Sorry, your address doesn't exist.")
                .create();
    			locationError.show();
    		}
        }
    };

	
	//================================ WetCement List =========================================================//
	private Runnable returnRes = new Runnable() {
        // Runs on the UI thread after find or findNotifi; it dismisses the dialog and opens the
        // result panel even when nothing was found.
        public void run() {
                if(searchResults != null && searchResults.size() > 0){
                    s_adapter.notifyDataSetChanged();
                    // The adapter holds the list made in initFind, not the new searchResults list,
                    // so items are copied in one by one.
                    for(int i=0;i<searchResults.size();i++){
                    	s_adapter.add(searchResults.get(i));
                    }
                }
                m_ProgressDialog.dismiss();
                gotoScreen(FIND_RESULT_SCR);
                s_adapter.notifyDataSetChanged();
        }
	};
	
	// executes post request to the server
	private void post()
	{
		// Runs on a worker thread; any failure is swallowed and the tag screen returns just as on
		// success.
		try
		{ 
			ArrayList<Param> pr = new ArrayList<Param>();
			
			// Coordinates go out as decimal degrees, e.g. 51500000 becomes "51.5".
			pr.add(new Param("lat", currentPosition.getLatitudeE6()/1E6 + ""));
			pr.add(new Param("long", currentPosition.getLongitudeE6()/1E6 + ""));
			pr.add(new Param("notes", ((TextView)findViewById(R.id.option_verify)).getText().toString()));
			
			sendPostRequest(HOST + "save_data.php", pr);
			
		}
		catch(Exception ex)
		{
		}
		
		// post() runs on a worker thread, and view changes must happen on the UI thread.
		runOnUiThread(new Runnable() {
			public void run() {
				gotoScreen(TAG_SCR);
			}
		});
	}
	
	// executes find request to the server using the notification radius setting
	private void findNotifi()
	{
    	 // Starts empty so a failed request leaves no "data" array and the loop below adds
    	 // nothing.
    	 JSONObject json = new JSONObject();
       
         ArrayList<Param> pr = new ArrayList<Param>();
         
         // The sort order is fixed here, unlike the spinner-driven find.
         String order = "0";
         String radius = "";
         // Stored radius code to miles; SETTINGS_ANY sends an empty radius, and so do SETTINGS_OFF
         // and NO_SETTINGS, which have no case.
         switch(notificationRadius)
         {
	         case SETTINGS_1MILE:
	        	 radius = "1";
	         	break;
	         case SETTINGS_5MILES:
	        	 radius = "5";
	         	break;
	         case SETTINGS_10MILES:
	        	 radius = "10";
	         	break;
	         case SETTINGS_20MILES:
	        	 radius = "20";
	         	break;
	         case SETTINGS_ANY:
	        	 radius = "";
	         	break;
         }
         
         pr.add(new Param("time", DRY_TIME));
         pr.add(new Param("lat", currentPosition.getLatitudeE6() /1E6 + ""));
         pr.add(new Param("long", currentPosition.getLongitudeE6()  /1E6 + ""));
         pr.add(new Param("radius", radius));
         pr.add(new Param("order", order));
         
         try{ 
        	 // sendPostRequest returns "" on failure, which makes the JSONObject constructor
        	 // throw, leaving json empty.
        	 json = new JSONObject(sendPostRequest(HOST + "get_locations.php", pr));
         }
         catch(Exception ex)
         {
        	 ex.printStackTrace();
         }
        	 
         JSONArray ar = new JSONArray();
         try {
        	 ar = json.getJSONArray("data");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		 searchResults = new ArrayList<SearchResult>();
		 // Each field is read in its own try, so one missing key leaves only that field as "".
		 for (int i = 0; i < ar.length(); i ++)
         {
        	 String device_id = "";
	         String notes = "";
	         String name = "";
	         String address = "";
	         String latitude = "";
	         String longituge = "";
	         String picture_url = "";
	         String dries = "";
	         String distance = "";
	         
	         try {
	        	 ar.getJSONObject(i).getString("id");
			} catch (JSONException e) {
				e.printStackTrace();
			}
	         try {
				device_id = ar.getJSONObject(i).getString("device_id");
			} catch (JSONException e) {
				e.printStackTrace();
			}
	         try {
	        	 notes = ar.getJSONObject(i).getString("notes");
			} catch (JSONException e) {
				e.printStackTrace();
			}
	         try {
	        	 name = ar.getJSONObject(i).getString("name");
			} catch (JSONException e) {
				e.printStackTrace();
			}
	         try {
	        	 address = ar.getJSONObject(i).getString("address");
			} catch (JSONException e) {
				e.printStackTrace();
			}
	         try {
	        	 latitude = ar.getJSONObject(i).getString("lat");
			} catch (JSONException e) {
				e.printStackTrace();
			}
	         try {
	        	 longituge = ar.getJSONObject(i).getString("long");
			} catch (JSONException e) {
				e.printStackTrace();
			}
	         try {
	        	 dries = ar.getJSONObject(i).getString("DriesIn");
			} catch (JSONException e) {
				e.printStackTrace();
			}
	         try {
	        	 distance = ar.getJSONObject(i).getString("Distance");
			} catch (JSONException e) {
				e.printStackTrace();
			}
	         
	         searchResults.add(new SearchResult(
	        		 device_id,
	        		 notes, 
	        		 name,
	        		 address,
	        		 latitude,
	        		 longituge,
	        		 dries,
	        		 distance,
	        		 picture_url));
         }
		
		// Hands the finished list to the UI thread for display.
		runOnUiThread(returnRes);
	}
	
	// executes find request to the server
	private void find()
	{
    	 // As in findNotifi, the empty object means a failed request ends with zero results.
    	 JSONObject json = new JSONObject();
       
         ArrayList<Param> pr = new ArrayList<Param>();
         
         Spinner s1 = (Spinner) findViewById(R.id.radiusSpinner);
        
         String radius = "";
         // Spinner position to miles: 0 gives "1", 1 gives "5", 2 gives "10", 3 gives "20";
         // position 4 sends an empty radius.
         switch(s1.getSelectedItemPosition())
         {
	         case 0:
	        	 radius = "1";
	         	break;
	         case 1:
	        	 radius = "5";
	         	break;
	         case 2:
	        	 radius = "10";
	         	break;
	         case 3:
	        	 radius = "20";
	         	break;
	         case 4:
	        	 radius = "";
	         	break;
         }

         Spinner s2 = (Spinner) findViewById(R.id.sortSpinner);
         // Attached once, on the first search, so a later change of sort order reruns the search.
         if(s2.getOnItemSelectedListener() == null)
         {
        	 s2.setOnItemSelectedListener(sortSpinnerOnitemSelectedListener);
         }
         // Position 0 sends "0" and position 1 sends "1"; any other position keeps this default.
         String order = "1";
         switch(s2.getSelectedItemPosition())
         {
	         case 0:
	        	 order = "0";
	        	 break;
	         case 1:
	        	 order = "1";
	        	 break;
         }
         
         pr.add(new Param("time", DRY_TIME));
         pr.add(new Param("lat", currentPosition.getLatitudeE6() /1E6 + ""));
         pr.add(new Param("long", currentPosition.getLongitudeE6()  /1E6 + ""));
         pr.add(new Param("radius", radius));
         pr.add(new Param("order", order));
         
         try{ 
        	 // Failures are ignored here, leaving json empty.
        	 json = new JSONObject(sendPostRequest(HOST + "get_locations.php", pr));
         }
         catch(Exception ex)
         {
	        	
         }
        	 
         JSONArray ar = new JSONArray();
         try {
        	 ar = json.getJSONArray("data");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		 searchResults = new ArrayList<SearchResult>();
		 // Same per-field parsing as findNotifi, with picture_url also read from each entry.
		 for (int i = 0; i < ar.length(); i ++)
         {
        	 String device_id = "";
	         String notes = "";
	         String name = "";
	         String address = "";
	         String latitude = "";
	         String longituge = "";
	         String picture_url = "";
	         String dries = "";
	         String distance = "";
	         
	         
	         
	         try {
				device_id = ar.getJSONObject(i).getString("device_id");
			} catch (JSONException e) {
				e.printStackTrace();
			}
	         try {
	        	 notes = ar.getJSONObject(i).getString("notes");
			} catch (JSONException e) {
				e.printStackTrace();
			}
	         try {
	        	 name = ar.getJSONObject(i).getString("name");
			} catch (JSONException e) {
				e.printStackTrace();
			}
	         try {
	        	 address = ar.getJSONObject(i).getString("address");
			} catch (JSONException e) {
				e.printStackTrace();
			}
	         try {
	        	 latitude = ar.getJSONObject(i).getString("lat");
			} catch (JSONException e) {
				e.printStackTrace();
			}
	         try {
	        	 longituge = ar.getJSONObject(i).getString("long");
			} catch (JSONException e) {
				e.printStackTrace();
			}
	         try {
	        	 picture_url = ar.getJSONObject(i).getString("picture_url");
			} catch (JSONException e) {
				e.printStackTrace();
			}
	         try {
	        	 dries = ar.getJSONObject(i).getString("DriesIn");
			} catch (JSONException e) {
				e.printStackTrace();
			}
	         try {
	        	 distance = ar.getJSONObject(i).getString("Distance");
			} catch (JSONException e) {
				e.printStackTrace();
			}
	         
	         searchResults.add(new SearchResult(
	        		 device_id,
	        		 notes, 
	        		 name,
	        		 address,
	        		 latitude,
	        		 longituge,
	        		 dries,
	        		 distance,
	        		 picture_url));
         }
		
		runOnUiThread(returnRes);
	}
	
	// executes get request to the server
	public String sendGetRequest(String endpoint, String requestParameters)
	{
		// Returns the response body with line breaks removed, or "" for a non-http endpoint or a
		// failure.
		String result = "";
		if (endpoint.startsWith("http://"))
		{
			 try {
			
			    String urlStr = endpoint;
			    if (requestParameters != null && requestParameters.length() > 0)
			    {
			      // Parameters are appended after "?" as given, so they must already be
			      // URL-encoded.
			      urlStr += "?" + requestParameters;
			    }
			    Log.d("Get", "URLStr: " + urlStr);
			    URL url = new URL(urlStr);
			    URLConnection conn = url.openConnection();
			    
			    BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			    StringBuffer sb = new StringBuffer();
			    String line;
			    // readLine drops line terminators, so lines are joined with no separator.
			    while ((line = rd.readLine()) != null)
			    {
			      sb.append(line);
			    }
			    rd.close();
			    result = sb.toString();
			    
			 } 
			 catch (Exception e) 
			 {
			 
				 	// Showing a dialog needs the UI thread, so this error path only works for
				 	// callers on it.
				 	Dialog conectionError = new AlertDialog.Builder(this)
						    .setIcon(0)
						    .setTitle("Error")
						    .setPositiveButton("OK", null)
						    .setMessage(e.getLocalizedMessage())
						    .create();
				 	conectionError.show();
					e.printStackTrace();
					Log.e("HTTPError", e.getLocalizedMessage());
			 }
		}
		Log.d("Result", result);
	  	return result;
	}
	
	// execute request with params array (key,value)
	public static String sendPostRequest(String urlStr, ArrayList<Param> params)
	{
	  // Sends params as a form-encoded body and returns the reply lines joined; any exception is
	  // caught here and gives "".
	  String result = "";
	  try {
	    	
	      String data = "";
	      for (int i = 0; i < params.size(); i++)
	      {
	        if (i > 0) data += "&";
	        // Keys and values are UTF-8 URL-encoded, so a space becomes '+'; e.g. lat 51.5 and
	        // notes "wet spot" give "lat=51.5&notes=wet+spot".
	        data += URLEncoder.encode(params.get(i).key, "UTF-8") + "=" + URLEncoder.encode(params.get(i).val, "UTF-8");
	      }
	      
	      URL url = new URL(urlStr);
	      URLConnection conn = url.openConnection();
	      // Enabling output makes an HTTP connection send a POST.
	      conn.setDoOutput(true);
	     
	      
	      // The whole body is written and flushed before the response is read.
	      OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
	      wr.write(data);
	      wr.flush();
	
	      
	      BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
	      StringBuffer sb = new StringBuffer();
	      String line;
	      while ((line = rd.readLine()) != null)
	      {
	        sb.append(line);
	      }
	      wr.close();
	      rd.close();
	      // result is set only after the full reply is read, so a failure partway still returns
	      // "".
	      result = sb.toString();
			 
	      } 
		  catch (Exception e) 
		  {
		  }
	  return result;
	}

	
	// copies a picked image, scaled down to the screen size, into the app's image folder
	private void storeFile(Uri image)
	{
      	// Copies the image behind the Uri into the image folder under a timestamp name, decoded at
      	// a power-of-two reduction near screen size.
      	String fileName = "image";
	        String path = getPath(image);
	        // Without a file path from MediaStore nothing is stored.
	        if (path == null)
	        {
	        	return;
	        }
	            try
	            {
	                // Names are the time to the second, so two images stored within one second get
	                // the same name and the later one replaces the earlier.
	                fileName = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
	            }
	            catch(Exception ex)
	            {
	            	ex.printStackTrace();
	            }
            	
	            // create storage directory if does not exists
	            File sdImageMainDirectory = new File("/sdcard/data/wetcement/files");
        	    // Creates any missing folders along the path; an existing folder is left as is.
        	    sdImageMainDirectory.mkdirs();
        	      
      try
      {
	            BufferedOutputStream bos = new BufferedOutputStream(
	            		new FileOutputStream(sdImageMainDirectory.toString() +"/"+ fileName +".jpg"));
	 
	            if (bos != null)
	            {
	            	
	        		BitmapFactory.Options o = new BitmapFactory.Options();
				    o.inJustDecodeBounds = true;
				    // Bounds-only decode, so only the size is read here.
				    BitmapFactory.decodeFile(path, o);
	            	
				    Display display = getWindowManager().getDefaultDisplay(); 
				    int newWidth = display.getWidth();
				    int newHeight = display.getHeight();
				    int scale = 1;
				    
				    int width_tmp=o.outWidth;
				    int height_tmp=o.outHeight;
				    
				    // Same halving rule as the full-size view; e.g. 1200x1600 on a 480x800 display
				    // halves once to 600x800 (scale 2), then stops because 300 is below 480.
				    while(true)
				    {
				    	if(width_tmp/2 < newWidth ||
				    			height_tmp/2 < newHeight )
				    	{
				    		break;
				    	}
				    	width_tmp/=2;
				    	height_tmp/=2;
				    	scale*=2;
				    }
	          			
	          			BitmapFactory.Options o2 = new BitmapFactory.Options();
	          			o2.inSampleSize = scale;
	
	          			// The reduced decode is what gets saved, not the original file.
	          			Bitmap resizedBitmap = BitmapFactory.decodeFile(path, o2);
	        		    
	        		    // Re-encoded as JPEG at full quality whatever the source format, matching
	        		    // the .jpg name.
	        		    resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
	        		    
	        		    resizedBitmap.recycle();
						resizedBitmap = null;
						System.gc();
	            }
	            
	            bos.flush();
	            bos.close();
      	}
        catch (Exception e)
        {
	        e.printStackTrace();
        }
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) 
	{
		
		super.onActivityResult(requestCode, resultCode, intent);

        // resultCode is not checked; a cancelled pick returns no intent, which skips the copy.
        switch (requestCode) {
        
        case GALLERY_ACTIVITY:
            if (null != intent) {
                        
                        Uri selectedImageUri = intent.getData();
                        if (selectedImageUri != null)
                        {
                        	storeFile(selectedImageUri);
                        }    
            }
            break;
        default:
            break;
        }
        // Every result, including the camera's, rereads the folder and shows the first gallery
        // panel on the current page.
        readImgs();
        updateGallery();
        gotoGaleryScreen(GALLERY_MAIN_SCR);
     }
	

	public String getPath(Uri uri) 
	{
        // managedQuery leaves the cursor to the activity, which handles it with its own lifecycle.
        String[] projection = { MediaStore.Images.Media.DATA };
        // Reads the file path from the DATA column of the first row, or null when the provider
        // gives no such row or column.
        Cursor cursor = managedQuery(uri, projection, null, null, null);
        int column_index = cursor == null ? -1 : cursor.getColumnIndex(MediaStore.Images.Media.DATA);
        if (column_index < 0 || !cursor.moveToFirst())
        {
        	return null;
        }
        return cursor.getString(column_index);
	}
	
	// fills the gallery thumbnails of the current page
	public void updateGallery()
	{
	
		  
		// Fills each of the eight slots from the current page; slots past the end of galleryImages
		// are cleared and tagged "".
		for (int i=0; i<gallery.size(); i++)
		{
			ImageView v = (ImageView)gallery.get(i);
			
			View p = findViewById(R.id.gallery_button_panel);
			View d = findViewById(R.id.gallery_main_screen);
			Display screen = getWindowManager().getDefaultDisplay();
			
			
			Rect rect = new Rect();
			Window window = getWindow();
			window.getDecorView().getWindowVisibleDisplayFrame(rect);
			// The top of the visible display frame is the status bar height.
			int statusBarHeight = rect.top;
			int contentViewTop = window.findViewById(Window.ID_ANDROID_CONTENT).getTop();
			int titleBarHeight= statusBarHeight - contentViewTop;
			
			Log.d("Gallery", "panel WIDTH: " + p.getWidth() + " Height: " + p.getHeight());
			Log.d("Gallery", "display WIDTH: " + d.getWidth() + " Height: " + d.getHeight());
			Log.d("Gallery", "display statusBarHeight: " + statusBarHeight);
			Log.d("Gallery", "display titleBarHeight: " + titleBarHeight);
			
			
			
			
			
			// Absolute index of this slot, e.g. slot 3 on page 2 is 2 * 8 + 3 = 19.
			int imgIndx = (galleryPage*gallery.size())+i;
			
			if(galleryImages.length>imgIndx)
			{
				try 
				{
					
					BitmapFactory.Options o = new BitmapFactory.Options();
				    o.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(galleryImages[imgIndx].getPath(), o);
					
				    int width = o.outWidth;
				    int height = o.outHeight;
				    // Target tile: half the screen width by a quarter of the height left after the
				    // button panel and status bar.
				    int newWidth = screen.getWidth()/2;
				    int newHeight = (screen.getHeight() - p.getHeight() - statusBarHeight )/4;
				    int scale = 1;
				    
				    
				    Log.d("Gallery tmb:", "width: " + width + " newWidth: " + newWidth + " height: " + height + " newHeight: " + newHeight);
	          			
				    // Same halving rule with the tile as target; e.g. 1632x1224 against a 240x168
				    // tile halves twice to 408x306 (scale 4), then stops because 204 is below 240.
				    while(true)
				    {
				    	if(width/2 < newWidth || height/2 < newHeight)
				    	{
				    		break;
				    	}
				    	width/=2;
				    	height/=2;
				    	scale*=2;
				    }
	          			
				    
				    Log.d("Gallery tmb:", "scale: " + scale);
	          			
				    
	          			BitmapFactory.Options o2 = new BitmapFactory.Options();
	          			o2.inSampleSize = scale;

	          			Bitmap resizedBitmap = BitmapFactory.decodeFile(galleryImages[imgIndx].getPath(), o2);
	          			// crop the center of the image
	        		    int initx = (resizedBitmap.getWidth() - newWidth) / 2;
	           	        int inity = (resizedBitmap.getHeight() - newHeight) / 2;
	           	     
	           	        
	           	        // The offsets center the crop: for the 408x306 example they are (408 -
	           	        // 240) / 2 = 84 and (306 - 168) / 2 = 69. A bitmap smaller than the tile
	           	        // gives a negative offset, clamped to 0.
	           	        if(initx < 0)
	           	        {
	           	        	initx = 0;
	           	        }
	           	        if(inity < 0)
	           	        {
	           	        	inity = 0;
	           	        }
	           	        
					    // The crop size is clipped to the bitmap, so a small image gives a smaller
					    // tile instead of reading past its edge.
					    Bitmap cropedBitmap = Bitmap.createBitmap(resizedBitmap, initx, inity,
							Math.min(newWidth, resizedBitmap.getWidth()), Math.min(newHeight, resizedBitmap.getHeight()));
					    resizedBitmap.recycle();
					    System.gc();
					    
					    v.setImageBitmap(cropedBitmap);
					    
					// fullImageOnClickListener casts this tag back to Integer to find the file.
					v.setTag(imgIndx);
				    
			    }
			    catch (Exception e)
			    {
			    	// A file that fails to decode leaves its slot empty and untappable.
			    	e.printStackTrace();
			    	v.setImageBitmap(null);
			    	v.setTag("");
			    }
			}
			else
			{
				v.setImageBitmap(null);
				v.setTag("");
			}
		}
	}
	
	// lists the stored images, newest file name last on disk shown first
	public static void readImgs()
	{
		// Lists the .jpg and .png files of the image folder into galleryImages in the reverse of
		// the order listFiles returns, which File does not guarantee to be sorted.
		File images = new File("/sdcard/data/wetcement/files");
	  
		try 
		{
			
			// listFiles returns null when the folder does not exist; the length read below then
			// throws and the catch leaves an empty array.
			File[] imagelist = images.listFiles(
			  new FilenameFilter() 
			  {
			  public boolean accept(File dir, String name) 
			  {
			  	return (name.endsWith(".jpg")) || (name.endsWith(".png"));
			  			
			  }
			  });
	      
			String[] mFiles  = new String[imagelist.length];
			
			for (int i = 0; i <imagelist.length; i++) 
			{
			    mFiles[i] = imagelist[i].getAbsolutePath();
			}
			
			galleryImages = new Uri[mFiles.length];
			
			for(int i=0;i < mFiles.length;i++)
			{
				// Reversed, e.g. files a, b, c become c, b, a; plain paths are parsed as Uris and
				// read back through getPath().
				galleryImages[i] = Uri.parse(mFiles[mFiles.length-1-i]);
			}
		} 
		catch (Exception ex) 
		{
			ex.printStackTrace();
		 	galleryImages = new  Uri[0];
		} 
	}
    /**
     * One private preferences file holds all three settings; reStoreSettings must read the same
     * key names.
     */
    public void storeSettings(int radius, int refresh, int gpsUpdate )
    {
    	SharedPreferences settings = getSharedPreferences("WETCEMENT_PREFS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
    	editor.putInt("NOTIFICATION_RADIUS", radius);
    	editor.putInt("NOTIFICATION_REFRESH", refresh);
    	editor.putInt("NOTIFICATION_GPS", gpsUpdate);
    	// commit() writes synchronously before returning.
    	editor.commit();
    }
    public void reStoreSettings()
    {
    	SharedPreferences settings = getSharedPreferences("WETCEMENT_PREFS", Context.MODE_PRIVATE);
    	// Missing keys give NO_SETTINGS for the radius, which triggers the first-run question, and
    	// position 0 for the two spinners.
    	notificationRadius = settings.getInt("NOTIFICATION_RADIUS", NO_SETTINGS);
    	notificationRefresh = settings.getInt("NOTIFICATION_REFRESH", 0);
    	notificationGPSUpdate = settings.getInt("NOTIFICATION_GPS", 0);
    }
}
