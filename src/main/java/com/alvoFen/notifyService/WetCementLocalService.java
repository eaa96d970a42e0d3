/*
 * Creates one broadcast PendingIntent in onCreate, hands it to AlarmManager, and keeps it in a
 * field so onDestroy cancels that same alarm. onBind returns null, so the service is only started
 * and stopped, never bound.
 */
package com.alvoFen.notifyService;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;

/**
 * While started, broadcasts to RepeatingAlarmService every 30 seconds, the unit that the
 * WetCement.SETTINGS_* intervals count in; stopping the service cancels the alarm.
 */
public class WetCementLocalService extends Service
{
	private static final long INTERVAL = 30 * 1000L;

	private PendingIntent alarmIntent;

	@Override
	public void onCreate()
	{
		super.onCreate();
		alarmIntent = PendingIntent.getBroadcast(this, 0, new Intent(this, RepeatingAlarmService.class), 0);
		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		// The first alarm fires one interval after creation, not at once; the elapsed-realtime
		// clock counts from boot, and this alarm type wakes the device.
		am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
				SystemClock.elapsedRealtime() + INTERVAL, INTERVAL, alarmIntent);
	}

	@Override
	public void onDestroy()
	{
		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		am.cancel(alarmIntent);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
}
