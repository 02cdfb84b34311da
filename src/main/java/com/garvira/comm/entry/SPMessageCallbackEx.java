/*
 * Same role as SPMessageCallback, but the code arrives as a string.
 */
package com.garvira.comm.entry;

public
interface SPMessageCallbackEx
{
	public 
	void onMessageCallback (String errcode, String errmsg);
}
