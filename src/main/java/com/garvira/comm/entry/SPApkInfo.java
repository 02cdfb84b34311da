/*
 * Holds the details of one APK and sorts by its path.
 */
package com.garvira.comm.entry;

import android.graphics.drawable.Drawable;

import java.util.Locale;

public
class SPApkInfo implements Comparable<SPApkInfo>
{
	public boolean installed = false; 	 /* 是否已安装 */
	public String  appname   = "";		 /* APP名称 */
	public String  apkpath   = ""; 		 /* APK路径 */
	public String  pkgname   = ""; 		 /* APK包名 */
	public CharSequence desc = "";		 /* 描述信息 */
	
	public Drawable icon     = null;
	
	@Override
	public 
	int compareTo (SPApkInfo another)
	{
		// Both paths are lowercased with Locale.CHINA first, so paths that differ only in letter
		// case compare equal; neither apkpath may be null.
		return apkpath.toLowerCase (Locale.CHINA).compareTo(another.apkpath.toLowerCase(Locale.CHINA));
	}	
}
