/*
 * Starting the service must schedule exactly one RTC alarm about a minute ahead, whose
 * PendingIntent starts this same service with the password-expired action. The saved intent is
 * then delivered to a new instance, as the alarm would deliver it, and the test checks for the
 * expiry log line. Finally, a start with a null intent must return START_STICKY.
 */
package com.sec.android.providers.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SecurityPoliciesServiceTest {

    @Test
    public void armsPasswordExpirationAndHandlesIt() {
        long before = System.currentTimeMillis();
        SecurityPoliciesService service = Robolectric.setupService(SecurityPoliciesService.class);

        AlarmManager alarmManager = (AlarmManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.ALARM_SERVICE);
        List<ScheduledAlarm> alarms = shadowOf(alarmManager).getScheduledAlarms();
        assertEquals(1, alarms.size());
        ScheduledAlarm alarm = alarms.get(0);
        assertEquals(AlarmManager.RTC, alarm.getType());
        // The two bounds pin the trigger to 60 000 ms after some moment during setup; with before
        // at 1000, the trigger is at least 61000.
        assertTrue(alarm.getTriggerAtMs() >= before + 60 * 1000);
        assertTrue(alarm.getTriggerAtMs() <= System.currentTimeMillis() + 60 * 1000);
        assertTrue(shadowOf(alarm.operation).isServiceIntent());
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(SecurityPoliciesService.class.getName(), intent.getComponent().getClassName());
        assertEquals(SecurityPoliciesService.ACTION_PASSWORD_EXPIRED, intent.getAction());

        // Command start ids 1 and 2 keep the two starts distinct.
        Robolectric.buildService(SecurityPoliciesService.class, intent).create().startCommand(0, 1);
        assertTrue(ShadowLog.getLogsForTag("SecurityPoliciesService").stream()
                .anyMatch(log -> log.msg.equals("Password expired!!!")));

        // A null intent, which Android passes when it restarts a sticky service, must still return
        // START_STICKY.
        assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 2));
    }
}
