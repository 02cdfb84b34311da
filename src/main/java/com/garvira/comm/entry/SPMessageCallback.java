/*
 * Reports a result as an integer code with its message text.
 */
package com.garvira.comm.entry;

public
interface SPMessageCallback
{
	public 
	void onMessageCallback (int errcode, String errmsg);
}
