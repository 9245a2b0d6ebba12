package com.amazon.dcp.framework;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Utility methods of displaying debugging notifications for misusing the DCP Clients API. Client
 * facing code should make calls to {@link #yell(Context, String)}. Optionally a documentation id
 * can be passed through {@link #yell(Context, int, String)} so that tapping the notification
 * opens the relevant documentation.
 */
public final class YellAtDeveloper {
    
    /**
     *  Exported extra for {@link Intent} action {@link #INTERNAL_DOCUMENTATION_ACTION}. Holds the
     * string id for html documentation to be shown by the internal WebView-based documentation
     * activity.
     */
    public static final String EXTRA_INTERNAL_DOCUMENTATION_STRING_RESOURCE =
            "com.amazon.dcp.internal.documentation.string.resource.id";
    
    /**
     * Exported extra for {@link Intent} action {@link #INTERNAL_DOCUMENTATION_ACTION}. Holds the
     * message that will preform a substitution in the html documentation defined by
     * {@link #EXTRA_INTERNAL_DOCUMENTATION_STRING_RESOURCE}.
     */
    public static final String EXTRA_INTERNAL_DOCUMENTATION_STRING_SPECIFIC_MESSAGE =
            "com.amazon.dcp.internal.documentation.string.resource.message";
    
    /**
     * Intent action for opening the DCP documentation Activity. This constant can be used to
     * open the documentation from your app like such:
     *                 <br/>
     *                                 <br/>
     *activity.startActivity(new Intent(YellAtDeveloper.INTERNAL_DOCUMENTATION_ACTION));
     *                 <br/>
     */
    public static final String INTERNAL_DOCUMENTATION_ACTION = "com.amazon.dcp.internal.documentation";
    
    /**
     * The Log Tag used for all DCP Client usage errors.
     */
    private static final String TAG = "UsingDcpError";
    
    /**
     * The generic Dalvik notification title for all DCP Client usage errors.
     */
    private static final String NOTIFICATION_TITLE = "DCP Client Usage Error";
    
    /**
     * The generic Dalvik notification body.
     */
    private static final String NOTIFICATION_MESSAGE = "Click here to learn more about how to fix this.";
    
    /**
     * The unique notification id used.
     */
    // Starts at zero, so only increment to get the id
    private static final AtomicInteger NOTIFY_ID = new AtomicInteger(0);
    
    /**
     * Indicates that no documentation id should be associated with a {@link #yell(Context, String)}.
     * This causes the notification not to be clickable in the OS. Use this if the underlying
     * documentation doesn't exist.
     */
    public static final int NO_DOCUMENTATION_ID = -1;

    /**
     * Private constructor for utility class.
     */
    private YellAtDeveloper() {
        
    }
    
    /**
     * Logs the message and, on debug builds outside of unit tests, shows a {@link Toast} and
     * dalvik {@link Notification} explaining why the client is breaking DCP rules.
     * <br/>
     * In trusted code, its worthwhile to also assert this is called from the UI thread:
     * <br/>
     * <pre>
     * if (Looper.myLooper() != Looper.getMainLooper()) throw new IllegalThreadStateException();
     * </pre>
     * 
     * @param context
     *            The Context is needed to construct the Notifications
     * @param message
     *            the warning the end user should see (e.g. Always instantiate DCPClient on the UI
     *            thread)
     */
    public static void yell(Context context, String message) {
        // Called with no documentation
        yell(context, NO_DOCUMENTATION_ID, message);
    }
    
    
    /**
     * Logs the message and, on debug builds outside of unit tests, shows a {@link Toast} and
     * dalvik {@link Notification} explaining why the client is breaking DCP rules.
     * <br/>
     * In trusted code, its worthwhile to also assert this is called from the UI thread:
     * <br/>
     * <pre>
     * if (Looper.myLooper() != Looper.getMainLooper()) throw new IllegalThreadStateException();
     * </pre>
     * 
     * @param context
     *            The Context is needed to construct the Notifications
     * @param documentationId
     *            An optional id for HTML documentation to be displayed by a WebView
     *            activity when the dalvik notification is clicked.
     * @param message
     *            the warning the end user should see (e.g. Always instantiate DCPClient on the UI
     *            thread). If an id is supplied, then this message will be added as an extra to the
     *            documentation intent.
     */
    public static void yell(Context context, int documentationId, String message) {
        // Always log
        Log.e(TAG, message);
        
        // Only make toast if you think it'as a debugging device
        DeviceInfo deviceInfo = DeviceInfoHolder.getInstance(context);
        DeviceInfo.BuildType currentBuildType = deviceInfo.getBuildType();
        if (currentBuildType.isDebugBuild() && !UnitTestUtils.isRunningInUnitTest()) {
            makeToast(context, message); // Ok to call, since it posts to the main thread
            makeNotification(context, documentationId, message);
        }
    }

    /**
     * Creates a {@link Toast} on the main thread. Toasts help developers know what the warning
     * is without having to read logs.
     * 
     * @param context
     *            The Context from which to start the Toast. Not null.
     * @param message
     *            the message to be displayed
     */
    private static void makeToast(Context context, String message) {
        Handler mainThreadhandler = new Handler(Looper.getMainLooper());
        final Context applicationContext = context.getApplicationContext();
        final String toastMessage = message;
        mainThreadhandler.post(new Runnable() {     
            public void run() {
                Toast.makeText(applicationContext, toastMessage, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Creates a dalvik notification.
     * 
     * @param context
     *            The Context from which to create the {@link PendingIntent}, notification, etc...
     * @param documentationId
     *            The string id of the documentation
     * @param message
     *            the warning the end user should see to be shown in the documentation or,
     *            without documentation, in the notification itself
     */
    private static void makeNotification(Context context, int documentationId, String message) {
        // Notification setup
        // android.R.drawable.emo_im_yelling
        int iconId = Resources.getSystem().getIdentifier("emo_im_yelling", "drawable", "android");
        Notification notification = new Notification(iconId, NOTIFICATION_TITLE,
                        System.currentTimeMillis());
        
        // Set the info for the views that show in the notification panel.
        PendingIntent contentIntent;
        String docMessage;
        
        // Tapping on a notification only does something if there's a documentation id
        // (otherwise it wouldn't know what to do)
        if (documentationId != NO_DOCUMENTATION_ID) {
            docMessage = NOTIFICATION_MESSAGE;
            
            Intent notificationIntent = new Intent(INTERNAL_DOCUMENTATION_ACTION);
            
            // Add the documentation
            notificationIntent.putExtra(EXTRA_INTERNAL_DOCUMENTATION_STRING_RESOURCE,
                            documentationId);
            // Also add the variable message to show with the documentation
            notificationIntent.putExtra(EXTRA_INTERNAL_DOCUMENTATION_STRING_SPECIFIC_MESSAGE,
                            message);
            
            // create new task since we're not in an Activity context
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            contentIntent =
                            PendingIntent.getActivity(context, documentationId, notificationIntent,
                                            PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            docMessage = message;
            
            // No documentation, so we'll break the link so that the notification is not tappable
            Intent notificationIntent = new Intent();
            contentIntent = PendingIntent.getBroadcast(context, 0, notificationIntent, 0);
        }
        
        // Set up the notification view
        notification.setLatestEventInfo(context, NOTIFICATION_TITLE, docMessage, contentIntent);
        
        // Now that it's created, display it
        NotificationManager notificationMan =
                        (NotificationManager) context
                                        .getSystemService(Context.NOTIFICATION_SERVICE);
        
        // Since tag+ id must be unique, create a unique id to ensure multiple notifications be seen
        // simultaneously
        int id = NOTIFY_ID.incrementAndGet();
        notificationMan.notify(TAG, id, notification);
    }
}
