/*
 * Resolves app resources by string name instead of generated R ids. Each helper finds the id with
 * Resources.getIdentifier in the context's own package, then calls the matching Resources
 * accessor. getIdentifier returns 0 when nothing matches. The helpers that return ids pass that 0
 * on, while the ones that fetch the resource hand 0 to Resources, which throws
 * Resources.NotFoundException.
 */
package com.garvira.comm.app;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;

import java.io.InputStream;

public
class SPResourseKit
{
	public static 
	String getPkgNameForObtainResource (Context context)
	{
		// Every helper here calls getResources() on the context before reaching this, so a null
		// context fails there first; the empty result serves only other callers.
		return (null!=context) ? context.getPackageName() : "";
	}

	
	public static 
	int getResId (Context context, String rType, String rName) 
	{
		// For example, getResId(context, "layout", "main") gives the same value as the app's
		// R.layout.main, or 0 when no such layout exists.
		return context.getResources().getIdentifier (rName, rType, getPkgNameForObtainResource (context));		
	}
	
	
	public static 
	int getId (Context context, String rName) 
	{
		return getResId(context, "id", rName);
	}

	
	public static 
	Drawable getDrawable (Context context, String rName) 
	{
		Resources res = context.getResources();		
		int rid = res.getIdentifier (rName, "drawable", getPkgNameForObtainResource (context));		
		return res.getDrawable (rid);			
	}
	
	
	public static 
	Bitmap getBitmap (Context context, String rName) 
	{
		Resources res = context.getResources();		
		int rid = res.getIdentifier (rName, "drawable", getPkgNameForObtainResource (context));		
		// BitmapFactory returns null when the resource is not decodable image data, for example an
		// XML drawable.
		return BitmapFactory.decodeResource (res, rid);			
	}
	
	
	public static 
	XmlResourceParser getAnimation (Context context, String rName)
	{
		Resources res = context.getResources();		
		int rid = res.getIdentifier (rName, "anim", getPkgNameForObtainResource (context));		
		// The returned parser holds resources, and the caller must close it.
		return res.getAnimation (rid);			
	}
	
	
	public static 
	int getAnimationId (Context context, String rName)
	{
		Resources res = context.getResources();		
		int rid = res.getIdentifier (rName, "anim", getPkgNameForObtainResource (context));		
		// Returns 0 for an unknown name instead of throwing, unlike getAnimation.
		return rid;	
	}

	
	public static 
	boolean getBoolean (Context context, String rName)
	{
		Resources res = context.getResources();		
		int rid = res.getIdentifier (rName, "bool", getPkgNameForObtainResource (context));		
		return res.getBoolean (rid);			
	}

	
	public static 
	int getColor (Context context, String rName)
	{
		Resources res = context.getResources();		
		int rid = res.getIdentifier (rName, "color", getPkgNameForObtainResource (context));		
		return res.getColor (rid);			
	}

	
	public static 
	ColorStateList getColorStateList (Context context, String rName)
	{
		Resources res = context.getResources();		
		int rid = res.getIdentifier (rName, "color", getPkgNameForObtainResource (context));		
		// Looks under the same "color" type as getColor, where the entry may be a selector with
		// states.
		return res.getColorStateList (rid);			
	}

	
	public static 
	float getDimension (Context context, String rName)
	{
		Resources res = context.getResources();		
		int rid = res.getIdentifier (rName, "dimen", getPkgNameForObtainResource (context));		
		// The result is in pixels for the current display: 16dp on a density-2.0 screen gives
		// 32.0.
		return res.getDimension (rid);			
	}

	
	public static 
	int getInteger (Context context, String rName)
	{
		Resources res = context.getResources();		
		int rid = res.getIdentifier (rName, "integer", getPkgNameForObtainResource (context));		
		return res.getInteger (rid);			
	}

	
	public static 
	XmlResourceParser getLayout (Context context, String rName)
	{
		Resources res = context.getResources();		
		int rid = res.getIdentifier (rName, "layout", getPkgNameForObtainResource (context));		
		// As with getAnimation, the caller must close the parser; inflateByName does so.
		return res.getLayout (rid);			
	}

	
	public static 
	String getString (Context context, String rName)
	{
		Resources res = context.getResources();		
		int rid = res.getIdentifier (rName, "string", getPkgNameForObtainResource (context));		
		return res.getString (rid);
	}
	
	
	public static 
	XmlResourceParser getXml (Context context, String rName)
	{
		Resources res = context.getResources();		
		int rid = res.getIdentifier (rName, "xml", getPkgNameForObtainResource (context));		
		return res.getXml (rid);
	}
	
	
	public static 
	InputStream openRawResource (Context context, String rName) 
	{
		Resources res = context.getResources ();
		int rid = res.getIdentifier (rName, "raw", getPkgNameForObtainResource (context));
		// The caller owns the stream and must close it.
		return res.openRawResource(rid);
	}


	public static 
	int getStyleId (Context context, String rName) 
	{
		Resources res = context.getResources();		
		int rid = res.getIdentifier (rName, "style", getPkgNameForObtainResource (context));		
		// Returns 0 for an unknown name.
		return rid;	
	}
	
	
	public static 
	View findViewByName (View view, String idName)
	{
		Context context = view.getContext ();
		int id = context.getResources().getIdentifier (idName, "id", getPkgNameForObtainResource (context));
		// Searches this view and its descendants; the result is null when none of them carries the
		// resolved id.
		return view.findViewById (id);
	}

	
	@SuppressWarnings ("unchecked")
	public static 
	<T extends View> T findViewByNameEx (View view, String idName)
	{
		Context context = view.getContext ();
		int id = context.getResources().getIdentifier (idName, "id", getPkgNameForObtainResource (context));
		// The cast is unchecked, so a wrong T shows up as a ClassCastException where the caller
		// assigns the result.
		return (T) view.findViewById (id);
	}
	
	
	public static 
	View inflateByName (Context context, String layoutName)
	{
		LayoutInflater factory = LayoutInflater.from (context);
		// Inflated with a null root, so the layout_ attributes of the layout's root element are
		// not applied. The parser is closed once the views are made.
		XmlResourceParser parser = getLayout (context, layoutName);
		try
		{
			return factory.inflate(parser, null);
		}
		finally
		{
			parser.close();
		}
	}
}
