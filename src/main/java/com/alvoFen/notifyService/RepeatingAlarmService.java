/*
 * Polls a server for nearby wet-cement locations each time a repeating broadcast arrives, and
 * posts notifications for them. Each onReceive reloads the radius, refresh and GPS settings plus
 * the last seen id from shared preferences. It then advances two static tick counters: one
 * periodically asks the GPS provider for a single fix, and the other starts find on a background
 * thread. find posts the position and radius, turns the returned data array into SearchResult
 * objects, and sends the index of each of the first five to the showNotify handler, which builds
 * one notification per result. The highest numeric id seen is written back, so the next request
 * can pass it as last_id.
 */
package com.alvoFen.notifyService;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.android.maps.GeoPoint;
import com.alvoFen.Param;
import com.alvoFen.R;
import com.alvoFen.SearchResult;
import com.alvoFen.WetCement;

import java.sql.Timestamp;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RepeatingAlarmService extends BroadcastReceiver 
{
    /**
     * Minimum time between GPS updates in milliseconds; 360000 ms is six minutes. The 10 passed
     * with it in onReceive is the minimum distance in metres.
     */
    private static final long GPS_MIN_TIME = 360000L;
    
    /**
     * Static, so the pending-request flag, the last fix and the tick counters are shared by every
     * instance of this receiver and keep their values between broadcasts, unlike the instance
     * fields that reStoreSettings reloads on each call.
     */
    private static boolean waitingForLocation = false; 
    private static Location lastLocation = null;
    private GeoPoint currentPosition = null; 
    private GeoPoint cementPosition = null;
    
    private ArrayList<SearchResult> searchResults = null;
    private Runnable viewSearchResults;
    
    /**
     * Tick counters, each raised by one per onReceive while notifications are on. Each is compared
     * with a strict greater-than against its matching setting and reset to zero when its action
     * runs.
     */
    private static int gpsTimeOut = 0;
    private static int notifyTimeOut = 0;
    
    private static final int GPS_TIME_OUT = 60;
    
    /**
     * Values as loaded by reStoreSettings; the refresh and GPS values are tick thresholds, not
     * menu indices.
     */
    private int notificationRadius = 0;
    private int notificationRefresh = 1;
    private int notificationGPSUpdate = 1;
    /**
     * Highest numeric result id seen so far; it is loaded from and saved to LAST_ID and sent to
     * the server as last_id.
     */
    private int lastId = 0;
    
    private Context context = null;
    
    private LocationListener mLocationListener = new LocationListener() {
        
        // Stores the fix in the static lastLocation that initFind reads, and clears
        // waitingForLocation so onReceive may request again.
        public void onLocationChanged(Location location) {
            try {               
                Log.d("WetCement Service", "Location updated: "+location.getLatitude());
                lastLocation = location;
                waitingForLocation = false;
                // One fix a request: the next GPS tick asks again.
                ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
            } catch (Exception e) {
                e.printStackTrace();
           }
        }
        
        public void onProviderDisabled(String provider) {
        }
        
        public void onProviderEnabled(String provider) {
        }
        
        public void onStatusChanged(String provider, int status, Bundle extras) {}
    };

    @Override
    public void onReceive(Context context, Intent intent) 
    {    
    	// Kept in a field because the location listener, the handler and the settings methods all
    	// read it; the listener and the handler may run after onReceive returns.
    	this.context = context;
        Log.v(getClass().getName(),
                "Timed alarm onReceive() started at time: " +
                new Timestamp(System.currentTimeMillis()).toString());
        
        // Settings are reread on every broadcast, so a changed setting takes effect on the next
        // tick.
        reStoreSettings();
        
        //если нотификация отключена в настройках радиуса
        if(notificationRadius == WetCement.SETTINGS_OFF)
        {        	
        	//просто гасим сервис
        	context.stopService(new Intent(context, WetCementLocalService.class));
        }
        else
        {
        	//иначе, запускам поиск близких локаций в зависимости от настроек времени обновления
        	//плюс, запускаем слушателя и обновляем местоположение, если радиус не равен 6
        	if (!waitingForLocation && notificationRadius != WetCement.SETTINGS_ANY && gpsTimeOut > notificationGPSUpdate) 
        	{          	
	        	//определяем местоположение
	            ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).requestLocationUpdates(LocationManager.GPS_PROVIDER, GPS_MIN_TIME, 10, mLocationListener);
	            // After a request, another is made only once this counter passes the GPS threshold
	            // again. While waitingForLocation is true no new request is made until
	            // onLocationChanged clears it, and with SETTINGS_ANY no fix is requested at all.
	            gpsTimeOut = 0;
	            waitingForLocation = true;
	            Log.v(getClass().getName(), "requestLocationUpdates");
        	}
        	
        	// Worked example with notificationRefresh 2: the counter reads 0, 1, 2, 3 over four
        	// ticks. The fourth tick starts a search and resets it to 0, then the increment below
        	// makes it 1, so later searches come every third tick.
        	if(notifyTimeOut > notificationRefresh)
        	{
        		initFind();
        		notifyTimeOut = 0;
        	}
            // Both counters advance even on a tick where their action ran, which is why a reset
            // leaves them at 1.
            gpsTimeOut++;
            notifyTimeOut++;
            
            Log.v(getClass().getName(), "gpsTimeOut == "+gpsTimeOut);
            Log.v(getClass().getName(), "notifyTimeOut == "+notifyTimeOut);
        }       
    }
    
    
    private void initFind()
    {
    	// Falls back to the provider's cached fix only when no listener fix has arrived yet in
    	// this process.
    	if(lastLocation == null)
        {
	        lastLocation = ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }
        
        if(lastLocation == null)
        {	
	        // With no fix at all, the position becomes 1000000 microdegrees on each axis, that is
	        // 1.0, 1.0, and the search still runs with it.
	        Log.v(getClass().getName(), "lastLocation == null");
	        //заглушка на случай, когда местоположение не определено
	        currentPosition = new GeoPoint(1000000,1000000);
        }
        else
        {
	        // GeoPoint takes microdegrees as ints, so 55.7558 becomes 55755800; the cast drops any
	        // digits beyond the sixth.
	        currentPosition = new GeoPoint((int)(lastLocation.getLatitude()*1E6), (int)(lastLocation.getLongitude() *1E6));
        }

		// запускаем поиск в треде;
		viewSearchResults = new Runnable() {
	           public void run() {
	                find();
	            }
	        };
	        
        // The network request runs off the calling thread. onReceive returns without waiting, and
        // results come back through showNotify.
        new Thread(null, viewSearchResults, "MagentoBackground").start();
    }
    

	/**
	 * Runs on the background thread: builds the POST parameters, parses the reply, fills
	 * searchResults and hands the first five results to the handler.
	 */
	private void find()
    { 
		// получаем с сервака список всех близких топиков...
	    JSONObject json = new JSONObject();
	    ArrayList<Param> pr = new ArrayList<Param>();  
	    // order is always "0", and picture_url below always stays empty.
	    String order = "0";// default new;
	    String radius = "";
	    // NO_SETTINGS (the stored default), SETTINGS_OFF and SETTINGS_ANY all send an empty radius.
	    switch(notificationRadius)
	    {
	 	   case WetCement.SETTINGS_OFF: radius = ""; break;
	 	   case WetCement.SETTINGS_1MILE: radius = "1"; break;
	 	   case WetCement.SETTINGS_5MILES: radius = "5"; break;
	 	   case WetCement.SETTINGS_10MILES: radius = "10"; break;
	 	   case WetCement.SETTINGS_20MILES: radius = "20"; break;
	 	   case WetCement.SETTINGS_ANY: radius = ""; break;
	    }
	    
	     
	     pr.add(new Param("time", WetCement.DRY_TIME));
	     // Coordinates are sent in degrees by dividing the microdegree ints, so 55755800 becomes
	     // "55.7558".
	     pr.add(new Param("lat", ""+currentPosition.getLatitudeE6() / 1E6));
	     pr.add(new Param("long", ""+currentPosition.getLongitudeE6() / 1E6));
	     pr.add(new Param("radius", radius));
	     pr.add(new Param("order", order));
	     // last_id comes from LAST_ID in preferences, so it carries across broadcasts.
	     pr.add(new Param("last_id", ""+lastId));
	     
	    try {	   
	    	//делаем запрос на список близких локаций, тут же разбираем его в JSONobject  	
			// If the request or parsing fails, json stays an empty object. getJSONArray then
			// throws, and the loop below sees zero results.
			json =  new JSONObject(WetCement.sendPostRequest("http://api.example/webapi/get_locations.php", pr));	
		} 
	    catch (Exception ex) {
			ex.printStackTrace();
		}
	    
	     // Starts as an empty array, so a missing data key gives zero iterations rather than a
	     // null.
	     JSONArray ar = new JSONArray();
	     try {
			ar = json.getJSONArray("data");
		} catch (JSONException e2) {
			e2.printStackTrace();
		}
	     
	     //строим из этого список локаций SearchResult
	      searchResults = new ArrayList<SearchResult>();
	      for(int i = 0; i< ar.length(); i++)
	     {
	    	 // Each field is read in its own try, so one missing key leaves only that field empty
	    	 // and the record is still added.
	    	 String id = "";
	    	 String device_id = "";
	    	 String notes = "";
	    	 String name = "";
	    	 String address = "";
	    	 String latitude = "" ;
	    	 String longituge = "" ;
	    	 String picture_url = "";
	    	 String dries = "";
	    	 String distance = "";

	    	
		     try {
		    	 id = ar.getJSONObject(i).getString("id");
		    	 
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
			
	        
	        searchResults.add(new SearchResult(id, device_id, notes, name, address, latitude, longituge, dries, distance, picture_url));
	     }
	     
	     if (searchResults != null) 
	     {
	    	 // At most five results are notified, indices 0 to 4; showNotify uses those indices as
	    	 // notification ids and PendingIntent request codes.
	    	 for(int i = 0; i < searchResults.size() && i < 5;i++)
	    	 {
	    		 Log.d("WetCement Service", "Cement finded");
	    		 showNotify.sendEmptyMessage(i);
	    		 try
	    		 {
	    			 // lastId tracks only the ids among these first five, and a non-numeric id is
	    			 // skipped without changing it. Example: ids 12, 40 and 7 set lastId to 40 if
	    			 // it was lower.
	    			 int cId = Integer.parseInt(searchResults.get(i).id());
		    		 if(cId > lastId)
		    		 {
		    			lastId = cId;
		    		 }
	    		 }
	    		 catch (Exception e) 
	    		 {
		    	 }	    		 
	    	 }
	    	 
	    	 // Saved after the loop; storeSettings commits synchronously, which here happens on
	    	 // the background thread.
	    	 storeSettings(lastId);
	     }	
	     
	     
     }
	
	/**
	 * Created when the receiver is built, so handleMessage runs on the looper of the thread that
	 * built it rather than on the search thread. msg.what is the index into searchResults.
	 */
	Handler showNotify = new Handler() {
        public void handleMessage(Message msg) 
        {
        	SearchResult cement = searchResults.get(msg.what);
			// Result coordinates are scaled to microdegrees the same way as in initFind, but with
			// float multiplication.
			cementPosition = new GeoPoint((int)(cement.latitude() * 1E6F), (int)(cement.longituge() *1E6F));

        	String txt = "There is a Wet Cement ";
        	txt += cement.distance()+" It dries at ";
        	txt += cement.dries();
			try
			{	
				NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				
		        String toMapURL = "http://maps.google.com/maps?f=d&hl=ru";
		                                     
		        toMapURL += "&saddr="+ currentPosition.getLatitudeE6() / 1E6 + "," + currentPosition.getLongitudeE6() / 1E6; // откуда
		        
		        toMapURL += "&daddr="+ cementPosition.getLatitudeE6() / 1E6 + "," + cementPosition.getLongitudeE6() / 1E6; // куда
		        
		        toMapURL += "&ie=UTF8&om=0&output=kml";	                    		 
		        Log.d("Map URL:",toMapURL);
		        
		        

			    // setLatestEventInfo задаёт вид notify в шторке: заголовок, текст и PendingIntent,
			    // который по нажатию откроет WetCement с координатами найденной локации.
			    Intent notificationIntent = new Intent(context, WetCement.class);
			    // LAT and LNG carry the found location as microdegree ints, not degrees.
			    notificationIntent.putExtra("com.alvoFen.notifyService.VALUE", true);	
			    notificationIntent.putExtra("com.alvoFen.notifyService.LAT", cementPosition.getLatitudeE6());	
			    notificationIntent.putExtra("com.alvoFen.notifyService.LNG", cementPosition.getLongitudeE6());
			    
				// Using msg.what as the request code gives each of the five slots its own
				// PendingIntent. FLAG_UPDATE_CURRENT replaces the extras of an existing one, so a
				// later search reuses the slot ids and updates them.
				PendingIntent contentIntent = PendingIntent.getActivity(context, msg.what,
						notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

				//Создаем само сообщение и передаем ему название и время
				Notification notification = new Notification(R.drawable.notification_icon, txt, System.currentTimeMillis() + 100);
				// Sound, vibration and lights use the system defaults.
				notification.defaults |= Notification.DEFAULT_SOUND;
				notification.defaults |= Notification.DEFAULT_VIBRATE;
				notification.defaults |= Notification.DEFAULT_LIGHTS;

				//Устанавливаем откуда наше собщение, его тему и текст.
				notification.setLatestEventInfo(context, "Wet Cement Notification", txt,
						contentIntent);

				//Отсылаем
				mNotificationManager.notify(msg.what, notification);
			} 
			catch (Exception e) 
			{
				Log.d("CementNotify", "Error");
				e.printStackTrace();
			}    	
        }
	};
	
	/**
	 * Maps stored menu indices 0 to 8 to WetCement interval constants. Any other index falls back
	 * to SETTINGS_30SECONDS, and a missing key defaults to index 1, SETTINGS_1MINUTE. The radius
	 * is stored as the constant itself and defaults to NO_SETTINGS.
	 */
	public void reStoreSettings(){
		
		SharedPreferences settings = context.getSharedPreferences("WETCEMENT_PREFS", Context.MODE_PRIVATE);
		
		
		notificationRadius = settings.getInt("NOTIFICATION_RADIUS", WetCement.NO_SETTINGS);
			
		int ref = settings.getInt("NOTIFICATION_REFRESH", 1);
		int gps = settings.getInt("NOTIFICATION_GPS", 1);
		
		switch(ref){
			case 0: notificationRefresh = WetCement.SETTINGS_30SECONDS; break;
			case 1: notificationRefresh = WetCement.SETTINGS_1MINUTE; break;
			case 2: notificationRefresh = WetCement.SETTINGS_5MINUTES; break;
			case 3: notificationRefresh = WetCement.SETTINGS_10MINUTES; break;
			case 4: notificationRefresh = WetCement.SETTINGS_30MINUTES; break;
			case 5: notificationRefresh = WetCement.SETTINGS_1HOUR; break;
			case 6: notificationRefresh = WetCement.SETTINGS_2HOUR; break;
			case 7: notificationRefresh = WetCement.SETTINGS_3HOUR; break;
			case 8: notificationRefresh = WetCement.SETTINGS_4HOUR; break;
			default: notificationRefresh = WetCement.SETTINGS_30SECONDS; 
		}
		
		switch(gps){
			case 0: notificationGPSUpdate = WetCement.SETTINGS_30SECONDS; break;
			case 1: notificationGPSUpdate = WetCement.SETTINGS_1MINUTE; break;
			case 2: notificationGPSUpdate = WetCement.SETTINGS_5MINUTES; break;
			case 3: notificationGPSUpdate = WetCement.SETTINGS_10MINUTES; break;
			case 4: notificationGPSUpdate = WetCement.SETTINGS_30MINUTES; break;
			case 5: notificationGPSUpdate = WetCement.SETTINGS_1HOUR; break;
			case 6: notificationGPSUpdate = WetCement.SETTINGS_2HOUR; break;
			case 7: notificationGPSUpdate = WetCement.SETTINGS_3HOUR; break;
			case 8: notificationGPSUpdate = WetCement.SETTINGS_4HOUR; break;
			default: notificationGPSUpdate = WetCement.SETTINGS_30SECONDS; break;
		}
		
		// Overwrites the in-memory lastId, so find sends the value saved by the most recent
		// search.
		lastId = settings.getInt("LAST_ID", 0);
		
    }	
	/**
	 * Writes only LAST_ID; commit blocks until the write finishes.
	 */
	public void storeSettings(int lastId){
		
		SharedPreferences settings = context.getSharedPreferences("WETCEMENT_PREFS", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		
		
		editor.putInt("LAST_ID", lastId);
		editor.commit();
    }

}
