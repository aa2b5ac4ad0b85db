/*
 * Schedules and handles a password-expiration alarm. Each time the service is created it sets a
 * one-shot RTC alarm whose PendingIntent starts this same service with ACTION_PASSWORD_EXPIRED.
 * onStartCommand recognises that action and calls passwordExpired, which only logs. Binding is
 * refused, so the service runs only when started.
 */
package com.sec.android.providers.security;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

/**
 * Implementation of Security Service.
 * Handles alarms (IE: password expiration).
 */
public class SecurityPoliciesService extends Service {

    private static final String TAG = "SecurityPoliciesService";

    public SecurityPoliciesService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind to this service.
        return null;
    }

    @Override
    public void onCreate() {
        Log.i(TAG, "onCreate");
        // Runs on every creation of the service; because the PendingIntent matches the earlier
        // one, AlarmManager.set replaces any pending alarm instead of adding a second.
        setupPasswordExpiration();
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "onStartCommand");
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                Log.i(TAG, "action = "+action);
                if (action.equals(ACTION_PASSWORD_EXPIRED)) {
                    passwordExpired();
                }
            }
        }

        // The system passes a null intent when it restarts a sticky service, and START_STICKY asks
        // for another restart if the service is killed.
        if (intent == null) {
            Log.d(TAG, "Intetnt is null - onStartCommand");
            return START_STICKY;
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy");
        super.onDestroy();
    }

    private void setupPasswordExpiration() {
        Log.i(TAG, "setupPasswordExpiration");
        int passwordExpRequestCode = 666;
        AlarmManager alarmManager = null;

        Intent passwordExpIntent = new Intent();
         passwordExpIntent.setClass(this, SecurityPoliciesService.class);
         passwordExpIntent.setAction(ACTION_PASSWORD_EXPIRED);

         // The same request code and an equal intent give back the same PendingIntent on every
         // call.
         PendingIntent passwordPendIntent = PendingIntent.getService(this, passwordExpRequestCode, passwordExpIntent, 0);
         long passwordExpirationDate = getPasswordExpirationDate();
         // getPasswordExpirationDate never returns 0, so the alarm is always set.
         if (passwordExpirationDate != 0) {
             alarmManager = (AlarmManager)getApplicationContext().getSystemService(Context.ALARM_SERVICE);
             // RTC counts wall-clock time and does not wake the device; if the device is asleep,
             // the alarm is delivered when it next wakes.
             alarmManager.set(AlarmManager.RTC, passwordExpirationDate, passwordPendIntent);
         }
    }

    private long getPasswordExpirationDate() {
        // Now plus 60,000 ms, so the alarm fires one minute after it is set.
        return System.currentTimeMillis() + 1000 * 60;
    }

    private void passwordExpired() {
        Log.e(TAG, "Password expired!!!");
    }

    /**
     * Shared by the intent built in setupPasswordExpiration and the check in onStartCommand, so
     * both must keep the same string.
     */
    public static final String ACTION_PASSWORD_EXPIRED = "com.android.security.PASSWORD_EXPIRED";

}
