/*
 * Holds a public, mutable pair of strings, a key and a value, set together when constructed.
 */
package com.alvoFen;

public class Param 
{
	public String key;
	public String val;
	
	public Param(String k, String v)
	{
		this.key = k;
		this.val = v;
	}
}
