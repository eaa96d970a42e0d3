/*
 * An empty public class with no fields, methods or behaviour.
 */
package com.alvoFen;

public class ImageViewer 
{
}
