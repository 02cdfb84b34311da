/*
 * Shows or removes the ongoing status notification that opens SPNotificationActivity.
 * showNotification builds the launch intent and hands it to notifyMsg, which posts through the
 * support builder and falls back to the framework builder if that throws. Showing also depends on
 * the session policy flag pkgappNotifyEnable.
 */
package com.garvira.sportal.sdk.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.garvira.comm.app.SPResourseKit;
import com.garvira.sportal.service.PortalSession;

public class SPNotifyManager {
	
	private SPNotifyManager() {}
	
	@SuppressWarnings("deprecation")
	public static void showNotification(Context context, boolean show) {
		context = context.getApplicationContext();
		
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The layout's resource id doubles as the notification id, so show and cancel always
		// address the same notification.
		int nid = SPResourseKit.getResId(context, "layout", "sportal_activity_notification");
		
		if(show) {
			
			PortalSession session = PortalSession.instance(context.getApplicationContext());
			// When policy disables it, nothing is posted and an existing notification is left as
			// it is.
			if(!session.userdata().policy.pkgappNotifyEnable) {
				return;
			}
			
			Intent intent = new Intent(Intent.ACTION_MAIN);
		    intent.setClass(context, SPNotificationActivity.class);
		    
		    int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED;
		    // Older releases reuse the top activity through CLEAR_TOP and SINGLE_TOP; Lollipop and
		    // later open it as a separate document in recents.
		    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
		    	flags |= Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP;
		    }else{
		    	flags |= Intent.FLAG_ACTIVITY_NEW_DOCUMENT;
		    }
		    intent.setFlags(flags);
		    
		    // Request code 0 with FLAG_UPDATE_CURRENT keeps a single PendingIntent that is updated
		    // in place on each show.
		    PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		    notifyMsg(context, nm, nid, contentIntent);
		    
		}else {
			nm.cancel(nid);
		}
	}
	
	private static void notifyMsg(Context app, NotificationManager nm, int nid, PendingIntent contentIntent) {
		
		try {
		    NotificationCompat.Builder builder = new NotificationCompat.Builder(app);
		    
		    builder.setContentTitle("已启用安全连接")
		           .setContentText("点击进入配置界面");
		    
		    builder.setSmallIcon(SPResourseKit.getResId(app, "drawable", "sportal_ic_notify"));
		    builder.setLargeIcon(SPResourseKit.getBitmap(app, "sportal_ic_notify"));
		    // Turning auto-cancel off keeps the notification after it is tapped.
		    builder.setWhen(System.currentTimeMillis()).setAutoCancel(false);
		    builder.setContentIntent(contentIntent);
		    
		    // Any Throwable from the support path, including from notify, leads to the framework
		    // builder below.
		    nm.notify(nid, builder.build());
		    
		}catch(Throwable ex) {
			
		    //setSmallIcon 、 setContentTitle 、setContentText 这三项必须都要填写，否则无法正常显示
		    Notification.Builder builder = new Notification.Builder(app);
		    
		    builder.setContentTitle("已启用安全连接")
		           .setContentText("点击进入配置界面");
		    
		    builder.setSmallIcon(SPResourseKit.getResId(app, "drawable", "sportal_ic_notify"));
		    builder.setLargeIcon(SPResourseKit.getBitmap(app, "sportal_ic_notify"));
		    builder.setWhen(System.currentTimeMillis()).setAutoCancel(false);
		    builder.setContentIntent(contentIntent);
		    
		    nm.notify(nid, builder.getNotification());
		}
	}
}
