/*
 * Serializable record of a service group: a numeric id, a name, a count and a vid, all defaulting
 * to zero or an empty string.
 */
package com.garvira.sportal.entry;

import java.io.Serializable;

public class SPServiceGroupInfo implements Serializable
{
	private static final long serialVersionUID = -5565524112739617064L;
	
	public int                id               = 0;
	public String             name             = "";
	public int                count            = 0;
	public int                vid              = 0;
	
	public SPServiceGroupInfo()
	{}
}
