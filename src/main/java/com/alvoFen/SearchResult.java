/*
 * Record of one search hit, with every value stored as a string: ids, notes, name, address,
 * coordinates, a dry time, a distance and a picture URL. Fields are private and have no setters.
 * Most accessors return the stored text as it is. notes() wraps it in double quotes, distance()
 * adds a miles suffix, and the coordinate accessors parse to float on each call.
 */
package com.alvoFen;

public class SearchResult
{
	private String id;
	private String device_id;
	private String notes;
	private String name;
	private String address;
	private String latitude;
	private String longituge;
	private String picture_url;
	private String dries;
	private String distance;
	
	/**
	 * Used when no id is known; the id becomes the string "0".
	 */
	public SearchResult(
	        String dev_id,
	        String nts,
	        String nm,
	        String addr,
	        String lat,
	        String lng,
	        String dry_time,
	        String dist,
	        String pic_url
	        )
	{
	    this.device_id = dev_id;
	    this.notes = nts;
	    this.name = nm;
	    this.address = addr;
	    this.latitude = lat;
	    this.longituge = lng;
	    this.picture_url = pic_url;
	    this.dries = dry_time;
	    this.distance = dist;
        this.id = "0";
	}

	 /**
	  * Same arguments in the same order as the other constructor, with an explicit id first.
	  */
	 public SearchResult(
	            String id,
	            String dev_id,
	            String nts,
	            String nm,
	            String addr,
	            String lat,
	            String lng,
	            String dry_time,
	            String dist,
	            String pic_url
	            )
	    {
	        this.device_id = dev_id;
	        this.notes = nts;
	        this.name = nm;
	        this.address = addr;
	        this.latitude = lat;
	        this.longituge = lng;
	        this.picture_url = pic_url;
	        this.dries = dry_time;
	        this.distance = dist;
	        this.id = id;
	    }
	
	public String id()
	{
	    return this.id;
	}
	
	public String device_id()
	{
	    return this.device_id;
	}
	
	public String notes()
	{
	    // Example: notes of hello returns "hello" with the quotes; null notes gives "null" in
	    // quotes.
	    return '\"' + this.notes + '\"';
	}
	
	public String name()
	{
	    return this.name;
	}
	
	public String address()
	{
	    return this.address;
	}
	
	public float latitude()
	{
	    // Parsed on each call; text that is not a number throws NumberFormatException, and null
	    // throws NullPointerException.
	    return Float.parseFloat(this.latitude);
	}
	
	public float longituge()
	{
	    // Parsed the same way as latitude, with the same exceptions.
	    return Float.parseFloat(this.longituge);
	}
	
	public String pictureUrl()
	{
	    return this.picture_url;
	}
	
	public String dries()
	{
	    return this.dries;
	}
	
	public String distance()
	{
	    // Example: a stored 2.5 returns "2.5 miles away."
	    return this.distance + " miles away.";
	}
    
}
