/*
 * Shows modal alert dialogs and posts a status-bar notification for an activity. Each dialog
 * method first prunes dismissed dialogs from one static list, then builds a non-cancelable
 * AlertDialog, sets the context as owner when it is an Activity, shows it and records it in that
 * list. IsShowingDialog and the CloseAllDialogs pair read the same list, and IsShowingDialog also
 * reads the flag set by AppUpdateDialogOpen. Errors are written to a static logger that setLogger
 * has to supply before any of these methods catches an exception.
 */
package fi.dallatra.ape.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.Window;

import androidx.core.app.NotificationCompat;

import fi.dallatra.ape.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class ApeAndroid {
    /**
     * The same id is used to look up and to create the channel; since the channel is created only
     * when missing, its name and vibration settings come from the first call.
     */
    public static final String NOTIFICATION_CHANNEL_ID = "123456789";
    /**
     * Lets a dialog that is not kept in the tracked list still make IsShowingDialog return true
     * until it is reset with false.
     */
    public static void AppUpdateDialogOpen(boolean b) {
        appUpdateOpen = b;
    }
    // Must be set when app starts
    private static Logger logger;
    /**
     * Only the first call assigns the logger; later calls leave the existing one in place.
     */
    public static void setLogger(Logger log) {
        if (logger == null) {
            logger = log;
            log.debug("Alert dialog logger set");
        }

    }

    /**
     * Shared by every method below; shown dialogs are added here and removed lazily by
     * RemoveClosedDialogs, so it may briefly hold dismissed dialogs.
     */
    private static List<AlertDialog> alertDialogs = new ArrayList<>();
    private static boolean appUpdateOpen;

    /**
     * Checks the update flag first, then each tracked dialog; it does not prune the list, so
     * dismissed entries are simply skipped.
     */
    public static boolean IsShowingDialog() {
        if (appUpdateOpen)
            return true;
        for (AlertDialog dialog : alertDialogs) {
            if (dialog.isShowing()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Closes all active dialogs.
     */
    public static void CloseAllDialogs() {
        // An exception from one dismiss ends the loop, so dialogs after it stay open; pruning
        // still runs after the catch.
        try {
            for (AlertDialog dialog : alertDialogs) {
                dialog.dismiss();
            }
        } catch (Exception ex) {
            logger.error("Error CloseAllDialogs ", ex);
        }
        RemoveClosedDialogs();
    }

    /**
     * Closes all active dialogs created by activity.
     * @param activity Activity which created dialogs.
     */
    public static void CloseAllDialogs(Activity activity) {
        try {
            for (AlertDialog dialog : alertDialogs) {
                // Compares references; a dialog shown with a non-Activity context has no owner and
                // is never matched here.
                if (dialog.getOwnerActivity() == activity) {
                    dialog.dismiss();
                }
            }
        } catch (Exception ex) {
            logger.error("Error CloseAllDialogs ", ex);
        }
        RemoveClosedDialogs();
    }

    /**
     * Removes all closed dialogs from list
     */
    private static void RemoveClosedDialogs() {
        try {
            // Remove closed dialogs
            List<AlertDialog> closed = new ArrayList<>();
            // Collects closed dialogs first and removes them afterwards, because removing inside a
            // for-each over the same list would throw ConcurrentModificationException.
            for (int i = 0; i < alertDialogs.size(); i++) {
                if (!alertDialogs.get(i).isShowing()) {
                    closed.add(alertDialogs.get(i)); // Dialog is closed remove it from list
                }
            }
            alertDialogs.removeAll(closed);
        } catch (Exception ex) {
            logger.error("Error RemoveClosedDialogs ", ex);
        }
    }

    /**
     * Shows message dialog with OK button.
     * @param title Title
     * @param msg Message
     * @param context Context
     * @return AlertDialog
     */
    public static AlertDialog showDialogOk(String title, String msg,
                                           Context context) {
        // Pruning before each new dialog keeps the list from growing with dialogs the user has
        // already closed.
        RemoveClosedDialogs();

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(msg);
        builder.setTitle(title);
        // Back press and outside touches do not close the dialog; only its button does.
        builder.setCancelable(false);
        // The listener is empty because AlertDialog dismisses itself after a button click.
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Do nothing
            }
        });
        AlertDialog alert = builder.create();

        try {
            Activity activity = null;
            // The owner is set only for an Activity context, so CloseAllDialogs(activity) can
            // later find this dialog.
            if (context instanceof Activity) {
                activity = (Activity) context;
            }
            if (activity != null) {
                alert.setOwnerActivity(activity);
            }
            // Show comes before add: if show throws, for example for a finished activity, the
            // dialog is logged but not tracked, and it is still returned.
            alert.show();
            alertDialogs.add(alert);
        } catch (Exception ex) {
            logger.error("Error ShowDialog ", ex);
        }

        return alert;
    }

    /**
     * Resolves the title and message from resource ids; getString runs outside the try, so an
     * unknown id throws to the caller.
     */
    public static AlertDialog showDialogOk(int titleResourceId,
                                           int resource, Context context) {
        RemoveClosedDialogs();

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(context.getString(resource));
        builder.setTitle(context.getString(titleResourceId));
        builder.setCancelable(false);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Do nothing
            }
        });
        AlertDialog alert = builder.create();

        try {
            Activity activity = null;
            if (context instanceof Activity) {
                activity = (Activity) context;
            }
            if (activity != null) {
                alert.setOwnerActivity(activity);
            }
            alert.show();
            alertDialogs.add(alert);
        } catch (Exception ex) {
            logger.error("Error ShowDialog ", ex);
        }
        return alert;
    }

    /**
     * Passes false for trackDialog to the general single-button method, with the caller's listener
     * on the OK button.
     */
    public static AlertDialog showDialogOk(String title, String msg, Context context, DialogInterface.OnClickListener callback) {
        return showSingleButtonDialog(title, msg, "OK", context, false, callback);
    }

    public static AlertDialog showSingleButtonDialog(String title, String msg, String button, Context context, boolean trackDialog, DialogInterface.OnClickListener callback) {
        RemoveClosedDialogs();

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(msg);
        builder.setTitle(title);
        builder.setCancelable(false);
        // The caller's callback runs on click, after which the dialog dismisses itself.
        builder.setPositiveButton(button, callback);
        AlertDialog alert = builder.create();

        try {
            Activity activity = null;
            if (context instanceof Activity) {
                activity = (Activity) context;
            }
            if (activity != null) {
                alert.setOwnerActivity(activity);
            }
            alert.show();
            if (!trackDialog)
                alertDialogs.add(alert);

        } catch (Exception ex) {
            logger.error("Error ShowDialog ", ex);
        }
        return alert;
    }

    /**
     * Returns nothing, so a list dialog can be closed from outside only through CloseAllDialogs.
     */
    public static void showDialogList(int titleId, List<String> list, Context context, DialogInterface.OnClickListener listener) {
        RemoveClosedDialogs();
        // setItems needs a CharSequence array; an empty list yields a dialog with only the title
        // and the cancel button.
        CharSequence[] newList = new CharSequence[list.size()];
        list.toArray(newList);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Tapping a row calls the listener with that row's index as which, and the dialog then
        // closes.
        builder.setTitle(titleId).setItems(newList, listener);
        builder.setCancelable(false);
        builder.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Do nothing
            }
        });

        AlertDialog alert = builder.create();
        try {
            Activity activity = null;
            if (context instanceof Activity) {
                activity = (Activity) context;
            }
            if (activity != null) {
                alert.setOwnerActivity(activity);
            }
            alert.show();
            alertDialogs.add(alert);
        } catch (Exception ex) {
            logger.error("Error ShowDialog ", ex);
        }
    }

    /**
     * Shows message dialog with two choice buttons (Yes / No).
     * Title can be NULL.
     * @param title Title
     * @param msg Message
     * @param context Context
     * @return AlertDialog
     */
    public static AlertDialog showDialog2Input(String title, String msg,
                                               Context context, DialogInterface.OnClickListener listener) {
        RemoveClosedDialogs();

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(msg);
        // With a null title no title is set, and the window feature below removes the empty title
        // area.
        if (title != null) {
            builder.setTitle(title);
        }
        builder.setCancelable(false);
        builder.setPositiveButton(context.getText(R.string.yes_button), listener);
        builder.setNegativeButton(context.getText(R.string.no_button), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Explicit dismiss for the No button; the caller's listener is attached only to
                // Yes.
                dialog.dismiss();
            }
        });

        AlertDialog alert = builder.create();
        if (title == null) {
            // Requested after create but before show, since window features must be set before the
            // dialog's content is installed.
            alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        try {
            Activity activity = null;
            if (context instanceof Activity) {
                activity = (Activity) context;
            }
            if (activity != null) {
                alert.setOwnerActivity(activity);
            }
            alert.show();
            alertDialogs.add(alert);
        } catch (Exception ex) {
            logger.error("Error ShowDialog ", ex);
        }
        return alert;
    }

    /**
     * Shows message dialog with two choice buttons (Yes / No).
     * @param title Title
     * @param msg Message
     * @param context Context
     * @return AlertDialog
     */
    public static AlertDialog showDialog2Input(String title, String msg,
                                               Context context, DialogInterface.OnClickListener yes, DialogInterface.OnClickListener no) {
        RemoveClosedDialogs();

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(msg);
        builder.setTitle(title);
        builder.setCancelable(false);
        builder.setPositiveButton(context.getText(R.string.yes_button), yes);
        // Either listener may be null; the dialog still closes when its button is clicked.
        builder.setNegativeButton(context.getText(R.string.no_button), no);
        builder.setCancelable(false);

        AlertDialog alert = builder.create();

        try {
            Activity activity = null;
            if (context instanceof Activity) {
                activity = (Activity) context;
            }
            if (activity != null) {
                alert.setOwnerActivity(activity);
            }
            alert.show();
            alertDialogs.add(alert);
        } catch (Exception ex) {
            logger.error("Error ShowDialog ", ex);
        }

        return alert;
    }

    public static AlertDialog showDialog2InputWithCheckbox(
            String title, String msg,
            Context context, DialogInterface.OnClickListener yes,
            DialogInterface.OnClickListener no,
            View checkboxLayout) {

        RemoveClosedDialogs();

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(msg);
        if (title != null) {
            builder.setTitle(title);
        }
        builder.setCancelable(false);
        builder.setPositiveButton(context.getText(R.string.yes_button), yes);
        // The caller's view is shown below the message; the yes and no listeners have to read its
        // checkbox state themselves.
        builder.setView(checkboxLayout);
        builder.setNegativeButton(context.getText(R.string.no_button), no);

        AlertDialog alert = builder.create();
        if (title == null) {
            alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        try {
            Activity activity = null;
            if (context instanceof Activity) {
                activity = (Activity) context;
            }
            if (activity != null) {
                alert.setOwnerActivity(activity);
            }
            alert.show();
            alertDialogs.add(alert);
        } catch (Exception ex) {
            logger.error("Error ShowDialog ", ex);
        }
        return alert;

    }

    /**
     * Creates and shows a notification.
     * Supports also older android systems then oreo.
     * @param activity Activity
     * @param notificationService Unused.
     * @return Notification manager.
     */
    public static NotificationManager createNotification(Activity activity,
                                                         NotificationManager notificationService, int notificationId,
                                                         int priority, String titleText, String contentText) {
        // Get notification manager from activity context
        NotificationManager notificationManager =
                (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder;
        Notification notification;

        // Channels exist from API 26 (Oreo); older versions set vibration, priority and sound on
        // the notification itself.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // For new android versions
            if (notificationManager.getNotificationChannel(NOTIFICATION_CHANNEL_ID) == null) {
                NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                        titleText, NotificationManager.IMPORTANCE_HIGH);
                channel.enableVibration(true);
                channel.enableLights(true);
                // Values are alternating off and on durations in milliseconds, starting with a 100
                // ms wait before the first 200 ms vibration.
                channel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
                notificationManager.createNotificationChannel(channel);
            }

            builder = new NotificationCompat.Builder(activity, NOTIFICATION_CHANNEL_ID);
            // Reuses the activity's own launching intent; setFlags replaces that intent's flags,
            // so the change is also seen by the activity.
            Intent intent = activity.getIntent();
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Request code 1 is fixed and FLAG_CANCEL_CURRENT replaces any earlier pending intent
            // with that code, so only the latest intent stays live; FLAG_IMMUTABLE prevents other
            // apps from changing it.
            PendingIntent pendingIntent = PendingIntent.getActivity(activity, 1, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            builder.setSmallIcon(R.drawable.kl_launcher);
            builder.setContentTitle(titleText);
            builder.setContentText(contentText);
            builder.setContentIntent(pendingIntent);
            builder.setAutoCancel(true);
            // On API 26 and later the channel's importance decides how the notification appears;
            // this priority matters only on older systems.
            builder.setPriority(priority);
            builder.setTicker(contentText);
        } else {
            // For older android versions
            builder = new NotificationCompat.Builder(activity);
            Intent notificationIntent = activity.getIntent();
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent contentIntent = PendingIntent.getActivity(activity, 1, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            builder.setSmallIcon(R.drawable.kl_launcher);
            builder.setContentTitle(titleText);
            builder.setContentText(contentText);
            builder.setContentIntent(contentIntent);
            builder.setAutoCancel(true);
            long[] v = {100, 200, 300, 400, 500, 400, 300, 200, 400};
            builder.setVibrate(v);
            builder.setPriority(priority);

            // Play sound
            Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone rt = RingtoneManager.getRingtone(activity, uri);
            rt.play();
        }
        if (notificationManager != null) {
            // Cancelling the same id first makes the notification be posted again, not updated in
            // place.
            notificationManager.cancel(notificationId);
        }
        notification = builder.build();
        notificationManager.notify(notificationId, notification);
        // Returned so the caller can cancel this notification later by its id.
        return notificationManager;
    }
}
