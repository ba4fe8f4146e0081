package fi.dallatra.ape.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Environment;

import fi.dallatra.ape.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Utilities for use in Android applications
 */
public class ApeUtil
{
    private static final String TAG = "ApeUtil";

    public static String streamReadToEnd(InputStream inputStream) throws IOException
    {

        // Bytes are collected and decoded only once at the end, so a small buffer is enough.
        byte[] buffer = new byte[64];
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int bytesRead;

        // Decode once at the end so multi-byte characters are not split between chunks
        while ((bytesRead = inputStream.read(buffer)) != -1)
            out.write(buffer, 0, bytesRead);

        // The stream is decoded as UTF-8 regardless of the platform default, and it is not closed
        // here.
        return out.toString("UTF-8");
    }

    /**
     * Reads inputStream to end and returns the contents as a byte array. The input stream is not guaranteed to be closed.
     * @param inputStream Stream to read.
     * @return Contents of the stream.
     * @throws java.io.IOException if an error occurs while reading the stream.
     */
    public static byte[] streamReadToEndBytes(InputStream inputStream) throws IOException
    {
        byte[] buffer = new byte[1024];
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        int bytesRead;

        while ((bytesRead = inputStream.read(buffer)) != -1)
            outputStream.write(buffer, 0, bytesRead);

        return outputStream.toByteArray();
    }

    /**
     * Checks if external storage is writable
     * @return Boolean which tells if external storage is writable. True is storage is writable.
     */
    public static boolean isExternalStorageWritable()
    {
        String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts as writable; a read-only mount is only readable.
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            return true;
        }
        return false;
    }

    /**
     * Checks if external storage is readable
     * @return Boolean which tells if external storage is readable. True is storage is readable.
     */
    public static boolean isExternalStorageReadable()
    {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
        {
            return true;
        }
        return false;
    }

    public static final int THEME_LIGHT = 0;
    public static final int THEME_DARK = 1;
    /**
     * The theme lives only in memory and resets to light when the process restarts.
     */
    private static int theme = THEME_LIGHT;

    /**
     * The activity argument is not used. The change shows only in activities that call
     * onActivityCreateSetTheme afterwards, so a running activity must be recreated.
     */
    public static void changeTheme(Activity activity)
    {
        // Change theme
        if (theme == THEME_LIGHT)
            theme = THEME_DARK;
        else
            theme = THEME_LIGHT;
    }

    public static int getTheme()
    {
        return theme;
    }

    /**
     * Changes how given activity is shown (according current chosen theme).
     * @param activity Activity which theme should be set
     */
    public static void onActivityCreateSetTheme(Activity activity)
    {
        // This must run before setContentView in onCreate, or the theme is not applied to the
        // inflated views.
        switch (theme)
        {
            case THEME_LIGHT:
                activity.setTheme(R.style.AppTheme);
                break;
            case THEME_DARK:
                activity.setTheme(R.style.DarkTheme);
                break;
        }
    }

    /**
     * Updates badge count (number shown in drawable)
     * @param context Context of activity
     * @param icon The drawable in LayerDrawable format. LayerDrawable is needed, BadgeDrawable have been added to it to show the count.
     * @param count Number to be show in the drawable.
     */
    public static void setBadgeCount(Context context, LayerDrawable icon, int count)
    {
        BadgeDrawable badge;

        // Reuse drawable if possible
        Drawable reuse = icon.findDrawableByLayerId(R.id.mail_badge);
        // Reusing an existing badge avoids replacing the layer on every count update. The
        // instanceof check already covers null.
        if (reuse != null && reuse instanceof BadgeDrawable)
            badge = (BadgeDrawable) reuse;
        else
            badge = new BadgeDrawable(context);

        badge.setCount(count);
        // mutate() keeps the change from spreading to other users of the same cached drawable
        // state.
        icon.mutate();
        icon.setDrawableByLayerId(R.id.mail_badge, badge);
    }

    public static class FontCache
    {
        /**
         * Hashtable is synchronized. Fonts are cached for the life of the process so each asset is
         * loaded only once.
         */
        private static Hashtable<String, Typeface> fontCache = new Hashtable<String, Typeface>();

        public static Typeface get(String name, Context context)
        {
            Typeface tf = fontCache.get(name);
            if (tf == null)
            {
                try
                {
                    tf = Typeface.createFromAsset(context.getAssets(), name);
                }
                catch (Exception e)
                {
                    // A failed load is not cached, so each later call with the same name tries
                    // loading it again and returns null again.
                    return null;
                }
                fontCache.put(name, tf);
            }
            return tf;
        }
    }
}
