/*
 * Declares an empty class with no members or behavior.
 */
package com.garvira.comm.app;

public class SPAndroidXCompat
{
}
