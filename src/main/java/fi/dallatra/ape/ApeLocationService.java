/*
 * Android service that tracks position from GPS updates, or in demo mode replays lines of
 * res/raw/demo.txt once a second. It keeps the latest position, speed, bearing and fix state in
 * static fields that other code reads through static getters. calculate adds driven distance,
 * split into own-drive and non-profit by the TDS car state, and raises the sendWaypoint flag when
 * the course has turned enough; callers consume the waypoint and clear the flag. A 500 ms timer
 * detects a stale fix and pushes no-fix ticks to the meter's fee counter. All state is static, so
 * onCreate first tears down whatever an earlier instance left running.
 */
package fi.dallatra.ape;

import android.Manifest;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import fi.dallatra.ape.tds.TDS;
import fi.dallatra.ape.util.ApeMath;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class ApeLocationService extends Service implements LocationListener, GpsStatus.Listener {
  private static LocationManager locationManager = null;
  /**
   * Holds km/h once calculate has run, converted from the location's m/s.
   */
  private static float currentSpeed = 0;
  /**
   * Distances are in km; calculate adds each accumulated step both here and to exactly one of the
   * two fields below.
   */
  private static volatile float totalDistance = 0;
  private static volatile float nonProfitDistance = 0;
  private static volatile float ownDriveDistance = 0;
  private static volatile float latitude = 0;
  private static volatile float longitude = 0;
  private static volatile float bearing = 0;
  /**
   * Bearing of the last moved segment in counterclockwise degrees; -1 until the first movement.
   */
  private static double lastAngle = -1;
  private static Location lastLocation = null;
  /**
   * Bearing from the last waypoint base; -1 forces the first waypoint, because angleFromCoordinate
   * never returns a negative value.
   */
  private static double previousAngle = -1;
  /**
   * Point where a turn of more than 30° was seen; the next waypoint uses it instead of the last
   * location and then clears it.
   */
  private static Location cornerLocation = null;
  // whether last wayPoint was end of corner
  private static boolean lastWaypointCorner = false;
  /**
   * Collects small steps until they reach 0.03 km, so the totals grow in steps of at least 30 m.
   */
  private static double deltaDistance = 0.0; // Used to smooth distance calculations a little
  /**
   * Base point for measuring sideways deviation; setting it to null makes the next location the
   * new base.
   */
  private static Location prevWaypointLocation = null;
  private static Location waypointLocation = null;
  private static boolean sendWaypoint = false;
  private static volatile boolean hasGPSFix = false;
  private static Logger log;
  private static PowerManager.WakeLock wl = null;

  // Demo mode variables
  private static boolean demoMode = false;
  private Handler demoHandler;
  private int demoIterator = 0;
  private String[] demoWaypoints;
  private Runnable demoRunnable;
  /**
   * Time of the last calculate call; used for the jump-speed check and for the 3000 ms fix test in
   * onGpsStatusChanged.
   */
  private long lastLocationMillis = 0;
  private Notification notification = null;
  private static Handler timerHandler = null;
  private static Runnable timerRunnable = null;
  private static long lastTimerRunnableLogMs = 0;
  private static long lastManualLocationLogMs = 0;
  private static final int runnableLogMsgIntervalMs = 1000 * 60 * 5;
  private static final int manualLocationLogMsgIntervalMs = 1000 * 60;
  private long lastCalculateLogMessage = 0;
  private final long logMessageInterval = 20 * 1000;
  /**
   * Time the fix was last confirmed; the timer drops the fix once more than 1300 ms have passed
   * since then.
   */
  private long hasGPSFixTimer = 0;
  private static final long MIN_TIME_BETWEEN_UPDATES = 1000;
  private static final float MIN_DISTANCE_BETWEEN_CALCULATIONS = 30;
  // Minimum sideways deviation in km before a new waypoint is sent
  private static final float MIN_DISTANCE_BETWEEN_ANGLES_KM = 0.05f;
  // List of classes that implement the listener to get GPS data
  private static List<Listener> listener = new ArrayList<Listener>();
  private static final String ACTION_LOCATION_BROADCAST = ApeLocationService.class.getName() + "LocationBroadcast";

  private static final String EXTRA_LATITUDE = "extra_latitude";
  private static final String EXTRA_LONGITUDE = "extra_longitude";
  private static final String EXTRA_DISTANCE = "extra_distance";
  private static final String EXTRA_SPEED = "extra_speed";
  /**
   * Running instance, kept so the static teardown can remove its location listener and GNSS
   * callback.
   */
  private static ApeLocationService apeLocationService = null;


  public ApeLocationService() {}

  /**
   * Registered listeners get PositionUpdate after every processed location, whether real or demo.
   */
  public static void addListener(Listener l) {
    listener.add(l);
  }

  public static void removeListener(Listener l) {
    listener.remove(l);
  }

  public static float getTotalDistance() {
    return totalDistance;
  }

  public static float getNonProfitDistance() {
    return nonProfitDistance;
  }

  public static void setNonProfitDistanceToZero() {
    nonProfitDistance = 0;
  }

  public static float getOwnDriveDistance() {
    return ownDriveDistance;
  }

  /**
   * False when no TDS exists, so distance then counts as non-profit.
   */
  public static boolean isOwnDrive() {
    return AppGlobals.TDS != null && AppGlobals.TDS.getCarState() == TDS.CAR_OWNDRIVE;
  }

  public static float getCurrentSpeed() {
    return currentSpeed;
  }

  public static void setCurrentSpeedToZero() {
    currentSpeed = 0;
  }

  public static float getLatitude() {
    return latitude;
  }

  public static float getLongitude() {
    return longitude;
  }

  public static boolean HasGPSFix() {
    return hasGPSFix;
  }

  /**
   * Clearing both locations makes the next fix the start point of a new base, so no distance is
   * added from the old position: calculate gets d = 0 for that fix.
   */
  public static void MeterStartedWithoutGPS() {
    prevWaypointLocation = null;
    lastLocation = null;
    latitude = 0;
    longitude = 0;
  }

  public static float getBearing() {
    return bearing;
  }

  /**
   * Each release step has its own try block, so a failure in one still lets the others run, and
   * the fields are nulled in every case.
   */
  public static void CloseWakeLockAndRemoveCallbacks() {
    try {
      if (wl != null && wl.isHeld()) {
        wl.release();
      }
    } catch (Exception e) {
      if (log != null) {
        log.error("Error releasing wake lock", e);
      }
    }
    wl = null;

    try {
      if (timerHandler != null && timerRunnable != null) {
        timerHandler.removeCallbacks(timerRunnable);
      }
    } catch (Exception e) {
      if (log != null) {
        log.error("Error removing callbacks", e);
      }
    }
    timerHandler = null;
    timerRunnable = null;

    try {
      if (apeLocationService != null && locationManager != null) {
        locationManager.removeUpdates(apeLocationService);
        locationManager.unregisterGnssStatusCallback(apeLocationService.gnssStatusCallback);
      }
    } catch (Exception e) {
      if (log != null) {
        log.error("Error removing location listener", e);
      }
    }
    locationManager = null;
    apeLocationService = null;
  }

  private String getWakeLockName() {
    return "munlogApe" + ":" + "locationwakelock";
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public void onCreate() {
    log = LogManager.getLogger("ApeLocationService");
    // Static state can outlive an instance, so resources left by an earlier service are released
    // before new ones are taken.
    CloseWakeLockAndRemoveCallbacks();
    locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
    // Without either permission the method returns here, so no instance is stored and no timer,
    // wake lock or demo replay is started.
    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
      log.error("Required location permissions were not permitted");
      return;
    }
    apeLocationService = this;
    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_BETWEEN_UPDATES, 0, this);
    locationManager.registerGnssStatusCallback(gnssStatusCallback);
    try {
      // optBoolean gives false for a missing key; the catch also covers failures such as Conf not
      // being set.
      demoMode = AppGlobals.Conf.optBoolean("demoMode");
    } catch (Exception e) {
      demoMode = false;
    }

    log.info("ApeLocationService create. Demo mode: " + demoMode);

    // Demo mode starts with a fix so the meter does not take the no-fix path.
    if (demoMode) {
      hasGPSFix = true;
    } else {
      hasGPSFix = false;
    }

    prevWaypointLocation = null;

    PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
    if (pm != null) {
      wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getWakeLockName());
      // Acquired without a timeout; it is released only in CloseWakeLockAndRemoveCallbacks.
      wl.acquire();
      log.debug("WakeLock acquired");
    }

    timerHandler = new android.os.Handler();
    timerRunnable = new Runnable() {
      @Override
      public void run() {
        long currentMillis = new Date().getTime();

        // While there is no fix and the meter runs, every tick zeroes speed and lets the fee
        // counter take its no-fix path.
        if (!hasGPSFix) {
          if (MeterActivity.isMeterOn() && MeterActivity.getFeeCounter() != null) {
            setCurrentSpeedToZero();
            MeterActivity.getFeeCounter().updateNoFix();
          }
        } else if (!demoMode && currentMillis - hasGPSFixTimer - 300 > 1000) {
          hasGPSFix = false;
          hasGPSFixTimer = currentMillis;
          if (ActivityCompat.checkSelfPermission(ApeLocationService.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(ApeLocationService.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
          }
          locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_BETWEEN_UPDATES, 0, ApeLocationService.this);
          if (currentMillis - lastManualLocationLogMs > manualLocationLogMsgIntervalMs) {
            lastManualLocationLogMs = currentMillis;
            log.debug("Manual location update, last known: " + locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER));
          }
        }

        if (currentMillis - lastTimerRunnableLogMs > runnableLogMsgIntervalMs) {
          lastTimerRunnableLogMs = currentMillis;
          log.debug("TimerRunnable, gpsFix:" + hasGPSFix);
        }

        // Ticks every 500 ms; the first run comes 1000 ms after creation.
        timerHandler.postDelayed(this, 500);
      }
    };
    timerHandler.postDelayed(timerRunnable, 1000);

    if (demoMode) {
      //Try to get the inputstream from resources
      InputStream is = getClass().getClassLoader().getResourceAsStream("res/raw/demo.txt");
      BufferedReader br = new BufferedReader(new InputStreamReader(is));
      StringBuilder sb = new StringBuilder();
      String line;
      try {
        while (( line = br.readLine()) != null ) {
          sb.append(line);
          sb.append("\n");
        }
      } catch (IOException e) {
        e.printStackTrace();
      } finally {
        try {
          br.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }

      // split drops trailing empty strings, so the final newline adds no empty waypoint.
      demoWaypoints = sb.toString().split("\n");

      demoHandler = new Handler();
      demoRunnable = new Runnable() {
        @Override
        public void run() {

          String[] parts = demoWaypoints[demoIterator].split(",");
          // Dividing by 3.6 and letting calculate multiply by 3.6 again leaves currentSpeed equal
          // to the file value: 36 becomes 10 m/s and then 36 again.
          currentSpeed = Float.valueOf(parts[0]) / 3.6f;
          latitude = Float.valueOf(parts[1]);
          longitude = Float.valueOf(parts[2]);
          bearing = Float.valueOf(parts[3]);

          demoIterator++;
          // Wraps to the first line so the replay loops without end.
          if (demoIterator >= demoWaypoints.length) {
            demoIterator = 0;
          }

          Location location = new Location("provider");
          location.setLatitude(latitude);
          location.setLongitude(longitude);
          location.setBearing(bearing);
          location.setSpeed(currentSpeed);
          calculate(location);

          // calculate skips listeners in demo mode, so they are notified here instead.
          for (Listener l: listener) {
            l.PositionUpdate();
          }

          demoHandler.postDelayed(this, 1000);
        }
      };
      demoHandler.postDelayed(demoRunnable, 1000);
    }
  }

  @Override
  public void onDestroy() {
    // Only the demo replay stops here; the wake lock, timer and location updates are released by
    // CloseWakeLockAndRemoveCallbacks.
    log.debug("OnDestroy ApeLocationService");
    if (demoMode && demoHandler != null && demoRunnable != null) {
      demoHandler.removeCallbacks(demoRunnable);
    }
  }

  @Override
  public void onLocationChanged(Location location) {
    if (location == null) {
      log.debug("GPS location changed null");
      return;
    }

    hasGPSFix = true;
    hasGPSFixTimer = new Date().getTime();

    // In demo mode real fixes only refresh the fix state, and positions come from the replay.
    if (!demoMode) {
      calculate(location);
    }
  }

  @Override
  public void onProviderEnabled(String provider) {
  }

  @Override
  public void onProviderDisabled(String provider) {
    // Losing the provider while a fix exists queues the last known location as a waypoint, so the
    // route ends where the fix was lost.
    if (demoMode) {
      hasGPSFixTimer = new Date().getTime();
      hasGPSFix = true;
    } else if (hasGPSFix) {
      log.debug("onProviderDisabled: " + provider);
      hasGPSFix = false;
      if (lastLocation != null) {
        waypointLocation = new Location(lastLocation);
        sendWaypoint = true;
      }
    }
  }

  @Override
  public void onStatusChanged(String provider, int status, Bundle extras) {
  }

  /**
   * Hands satellite events on to onGpsStatusChanged. GpsStatus listeners are refused from
   * Android 11 on, so the events come through GnssStatus.
   */
  private final GnssStatus.Callback gnssStatusCallback = new GnssStatus.Callback() {
    @Override
    public void onStopped() {
      onGpsStatusChanged(GpsStatus.GPS_EVENT_STOPPED);
    }

    @Override
    public void onFirstFix(int ttffMillis) {
      onGpsStatusChanged(GpsStatus.GPS_EVENT_FIRST_FIX);
    }

    @Override
    public void onSatelliteStatusChanged(GnssStatus status) {
      onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
    }
  };

  @Override
  public void onGpsStatusChanged(int event) {
    log.debug("onGpsStatusChanged status: " + event);
    switch (event) {
      case GpsStatus.GPS_EVENT_STOPPED:
        if (demoMode) {
          hasGPSFix = true;
        } else if (hasGPSFix) {
          hasGPSFix = false;
          log.debug("GPS event stopped");
          if (lastLocation != null) {
            waypointLocation = new Location(lastLocation);
            sendWaypoint = true;
          }
        }
        break;
      case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
        if (demoMode) {
          hasGPSFix = true;
        } else {
          boolean oldFix = hasGPSFix;
          // The fix holds only while a location was processed in the last 3000 ms. For example, a
          // last calculate at 5000 ms and a status event at 8500 ms give 3500, so the fix is lost
          // and, if a waypoint base exists, the last location becomes a pending waypoint.
          hasGPSFix = System.currentTimeMillis() - lastLocationMillis < 3000;
          if (prevWaypointLocation != null && oldFix && !hasGPSFix) {
            if (lastLocation != null) {
              waypointLocation = new Location(lastLocation);
              sendWaypoint = true;
            }
          }

          if (hasGPSFix) {
            hasGPSFixTimer = new Date().getTime();
          }
        }
        log.debug("GPS status changed: " + hasGPSFix);
        break;
      case GpsStatus.GPS_EVENT_FIRST_FIX:
        log.debug("GPS first fix");
        hasGPSFix = true;
        hasGPSFixTimer = new Date().getTime();
        break;
    }
  }

  public static boolean isLastWaypointCorner() {
    return lastWaypointCorner;
  }

  public static void setLastWaypointCorner(boolean cornerWP) {
    lastWaypointCorner = cornerWP;
  }

  public static Location getWaypointLocation() {
    return waypointLocation;
  }

  /**
   * Callers pass false after reading getWaypointLocation, so the same waypoint is not taken twice.
   */
  public static void ShouldSendWaypoint(boolean b) {
    sendWaypoint = b;
  }

  public static boolean ShouldSendWaypoint() {
    return sendWaypoint;
  }

  private void calculate(Location location) {
    long cMillis = new Date().getTime();
    if (cMillis - lastCalculateLogMessage > logMessageInterval) {
      Log.d("testi", "ApeLocationService location " + location);
      lastCalculateLogMessage = cMillis;
    }

    latitude = (float) location.getLatitude();
    longitude = (float) location.getLongitude();
    bearing = location.getBearing();
    // The Location API reports m/s; 3.6 converts to km/h.
    currentSpeed = location.getSpeed() * 3.6f; //conv. to km/h

    if (prevWaypointLocation == null) {
      prevWaypointLocation = new Location(location);
    }

    // On the first call lastLocation equals location, so d below is 0 and no bearing is computed.
    if (lastLocation == null) {
      lastLocation = new Location(location);
    } else if (lastLocation.getLatitude() != location.getLatitude() ||
            lastLocation.getLongitude() != location.getLongitude()) {

      double tAngle = angleFromCoordinate(lastLocation.getLatitude(), lastLocation.getLongitude(), location.getLatitude(), location.getLongitude());

      // If angle is more than 30°, set cornerLocation to our current corner, cornerLocation is used later
      // if cornerLocation is not null, and then cornerLocation is set to null
      double angleDifference = Math.abs(tAngle - lastAngle);
      // Takes the shorter way round: 350° and 10° differ by 20°, not 340°. On the first movement
      // lastAngle is -1, so a bearing of 90° gives 91° and marks a corner.
      angleDifference = angleDifference > 180 ? 360 - angleDifference : angleDifference;
      if (angleDifference > 30) {
        // The corner is the previous fix, where the turn began.
        cornerLocation = new Location(lastLocation);
      }

      lastAngle = tAngle;
    }

    double d = ApeMath.getGpsDistanceInKm(lastLocation.getLatitude(), lastLocation.getLongitude(), location.getLatitude(), location.getLongitude());
    double tempTime = System.currentTimeMillis() - lastLocationMillis;
    // Implied speed in m/s. For example, 0.1 km in 1.5 s gives 66.7 m/s, which counts as a jump.
    // On the first call lastLocationMillis is 0, so the result is near zero.
    double speedDiff = (d*1000) / (tempTime / 1000.0);

    // 50 m/s = 180 km/h Max speed check, do not raise the distance if speed exceeded
    if (speedDiff > 50) {
      log.debug("location jump, not adding distance");
      log.debug("speed if location was true: " + (speedDiff * 3.6) + " km/h");
    } else {
      deltaDistance += d;
      if (deltaDistance >= 0.03f) {
        // The whole collected amount is credited at once, to the total and to one of the two
        // category totals.
        totalDistance += (float)deltaDistance;

        if (isOwnDrive()) {
          ownDriveDistance += (float)deltaDistance;
        } else {
          nonProfitDistance += (float)deltaDistance;
        }

        deltaDistance = 0.0;
      }

      double distanceFromWaypointKm = ApeMath.getGpsDistanceInKm(prevWaypointLocation.getLatitude(), prevWaypointLocation.getLongitude(), location.getLatitude(), location.getLongitude());
      if (distanceFromWaypointKm >= 0.03f) {
        double tAngle = angleFromCoordinate(prevWaypointLocation.getLatitude(), prevWaypointLocation.getLongitude(), location.getLatitude(), location.getLongitude());

        double angleDifference = Math.abs(tAngle - previousAngle);
        angleDifference = angleDifference > 180 ? 360 - angleDifference : angleDifference;
        double tHalfAngle = Math.toRadians(angleDifference/2);
        // Chord length between the old and the new heading over that distance, i.e. the sideways
        // offset. At 0.1 km, 40° gives 2·sin20°·0.1 ≈ 0.068 km, which triggers a waypoint, while
        // 20° gives ≈ 0.035 km, which does not.
        double waypointDistance = 2 * Math.sin(tHalfAngle) * distanceFromWaypointKm;
        if (waypointDistance > MIN_DISTANCE_BETWEEN_ANGLES_KM || previousAngle < 0) {
          sendWaypoint = true;

          if (cornerLocation != null) {
            waypointLocation = new Location(cornerLocation);
            cornerLocation =null;
            lastWaypointCorner = true;
          } else {
            waypointLocation = new Location(lastLocation);
            lastWaypointCorner = false;
          }
          // The new base is the previous fix, so the next deviation is measured from the point
          // just before this one.
          prevWaypointLocation = new Location(lastLocation); // Must have a location to compare!
          previousAngle = tAngle;
        }
      }
    }

    lastLocation = new Location(location);

    if (!demoMode) {
      // Calling listeners
      for (Listener l: listener) {
        l.PositionUpdate();
      }
    }

    // Set after processing, so the next call's jump check measures the time since this one.
    lastLocationMillis = System.currentTimeMillis();
  }

  /**
   * Initial great-circle bearing from point 1 to point 2, turned to count counterclockwise in the
   * range (0, 360]. Due east gives 90 and then 270; due north gives 0 and then 360.
   */
  private double angleFromCoordinate(double lat1, double long1, double lat2,
                                     double long2) {

    lat1 = Math.toRadians(lat1);
    long1 = Math.toRadians(long1);
    lat2 = Math.toRadians(lat2);
    long2 = Math.toRadians(long2);

    double dLon = long2 - long1;

    double y = Math.sin(dLon) * Math.cos(lat2);
    double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1)
            * Math.cos(lat2) * Math.cos(dLon);

    double brng = Math.atan2(y, x);

    brng = Math.toDegrees(brng);
    brng = (brng + 360) % 360;
    brng = 360 - brng; // count degrees counter-clockwise

    return brng;
  }

  /**
   * Called after each processed position; implementers read the new values through the static
   * getters.
   */
  public interface Listener {
    void PositionUpdate();
  }
}
