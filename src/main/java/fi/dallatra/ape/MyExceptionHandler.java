/*
 * Acts as the uncaught-exception handler tied to a LoginActivity: it logs the crash, schedules
 * LoginActivity to start again with a crash flag, then ends the process.
 */
package fi.dallatra.ape;

import android.content.Context;
import android.content.Intent;

    public class MyExceptionHandler implements Thread.UncaughtExceptionHandler {
        private LoginActivity activity;
        public MyExceptionHandler(LoginActivity a) {
            activity=a;
        }
        public void uncaughtException(Thread thread, Throwable exception) {
        	activity.getLogger().error("Ape crashed", exception);
            Intent intent = new Intent(activity, LoginActivity.class);
            intent.putExtra("crash", true);
            // The flags start LoginActivity in a fresh task, clearing the activities left from the
            // crashed one.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            android.app.PendingIntent pendingIntent = android.app.PendingIntent.getActivity(AppGlobals.getInstance().getBaseContext(), 0, intent, android.app.PendingIntent.FLAG_ONE_SHOT | android.app.PendingIntent.FLAG_IMMUTABLE);
            android.app.AlarmManager mgr = (android.app.AlarmManager)AppGlobals.getInstance().getBaseContext().getSystemService(Context.ALARM_SERVICE);
            // The restart has to come from the alarm service because System.exit(2) below ends
            // this process; the alarm is set 50 ms ahead on the wall clock.
            mgr.set(android.app.AlarmManager.RTC, System.currentTimeMillis() + 50, pendingIntent);
            activity.finish();
            System.exit(2);
        }
    }
