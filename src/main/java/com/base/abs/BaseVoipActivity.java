/*
 * A base activity for a VoIP call screen. In onCreate it sets window flags to show over the lock
 * screen and turn the screen on, registers a call-state listener, creates the wake lock and
 * proximity listener, takes a 5-second wake lock and disables the keyguard, and then registers a
 * receiver for close-system-dialogs broadcasts. initSensors must run before
 * acquireWakeLockAndDisableKeyguard, because it creates wakeLock and keyguardManager. While
 * proximityEnabled is true, proximity readings release or reacquire the wake lock. When a cellular
 * call rings, it is ended through reflection. onDestroy undoes the listener, the locks, the sensor
 * registration and the receiver.
 */
package com.base.abs;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import com.umeng.analytics.MobclickAgent;

import java.lang.reflect.Method;

import telephony.ITelephony;
import app.common.Logger;

public class BaseVoipActivity extends BaseActivity implements SensorEventListener {
	/**
	 * The null check means repeated calls register only one listener.
	 */
	public final void initTelephony() {

		if (telephonyManager == null) {
			telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
			phoneStateListener = new CallStateListener();
			telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		}
	}
	public SensorManager sensorManager;
	public PowerManager.WakeLock wakeLock;
	public KeyguardManager keyguardManager = null;
	public KeyguardManager.KeyguardLock keyguardLock = null;
	public Sensor proximitySensor;
	/**
	 * Needs initSensors first, since wakeLock and keyguardManager are null before it runs. The
	 * 5000 ms timeout releases the lock by itself, and each call replaces keyguardLock with a new
	 * lock.
	 */
	public final void acquireWakeLockAndDisableKeyguard() {

		if (!wakeLock.isHeld()) {
			wakeLock.acquire(5000L);
		}
		keyguardLock = keyguardManager.newKeyguardLock("");
		keyguardLock.disableKeyguard();

	}
	public final void initSensors() {
		PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is acquired, and SCREEN_DIM
		// keeps it on but dimmed.
		wakeLock = powerManager.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.SCREEN_DIM_WAKE_LOCK, "demo:VoipWakelock");
		keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		// On a device with no proximity sensor, no listener is registered and onSensorChanged
		// never fires.
		if (proximitySensor != null && sensorManager != null) {
			sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
		}
	}
	/**
	 * Failures in the keyguard or wake lock calls are caught, so the sensor is still unregistered.
	 * Turning off reference counting lets a single release drop the lock however often it was
	 * acquired.
	 */
	public final void releaseWakeLockAndKeyguard() {
		try {
			if (keyguardLock != null) {
				keyguardLock.reenableKeyguard();
				keyguardLock = null;
			}
			if (wakeLock.isHeld()) {
				wakeLock.setReferenceCounted(false);
				wakeLock.release();
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		if (sensorManager != null) {
			sensorManager.unregisterListener(this);
		}

	}
	/**
	 * Off by default, so sensor events are ignored until a subclass turns this on.
	 */
	public boolean proximityEnabled = false;
	public void setProximityEnabled(boolean flg) {
		this.proximityEnabled = flg;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (!proximityEnabled) return;
		if (event.sensor.getType() != Sensor.TYPE_PROXIMITY) {
			return;
		}
		float[] valueArrays = event.values;
		if (valueArrays != null) {
			// A reading of exactly 0 (near) releases the lock. Any nonzero reading acquires it
			// again for 5000 ms.
			if (valueArrays[0] == 0) {
				if (wakeLock.isHeld()) {
					wakeLock.release();
				}
			} else {
				// far
				if (!wakeLock.isHeld()) {
					wakeLock.acquire(5000L);
				}
			}
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// These flags are added before super.onCreate so the window can appear over the lock
		// screen and wake the screen.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		WindowManager.LayoutParams mParams = getWindow().getAttributes();
		mParams.systemUiVisibility = View.SYSTEM_UI_FLAG_LOW_PROFILE; //dim system bars
		getWindow().setAttributes(mParams);
		// While this screen is in front, the volume keys change the ring volume.
		this.setVolumeControlStream(AudioManager.STREAM_RING);

		initTelephony();
		initSensors();

		acquireWakeLockAndDisableKeyguard();
		super.onCreate(savedInstanceState);

		IntentFilter filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		dialogReceiver = new SystemDialogReceiver();
		// Registered on the application context, and onDestroy unregisters it through that same
		// context.
		getApplicationContext().registerReceiver(dialogReceiver, filter);
	}

	@Override
	public void onDestroy() {
		if (telephonyManager != null && phoneStateListener != null) {
			telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		}
		releaseWakeLockAndKeyguard();
		getApplicationContext().unregisterReceiver(dialogReceiver);
		super.onDestroy();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back skips super.onKeyDown, and the key-down is only logged and reported as not handled.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Logger.e("onKey:back");
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
	@Override public void onPause() {
		super.onPause();
		// Reports a fixed page name, separate from pageName. BaseActivity's own tracking still
		// runs first inside super.onPause when pageName is set.
		MobclickAgent.onPageEnd( String.valueOf(19) );   // 保证 onPageEnd 在 onPause 之前调用
		MobclickAgent.onPause(this);
	}
	@Override public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart( String.valueOf(19) );   //统计页面
		MobclickAgent.onResume(this);
	}
	public TelephonyManager telephonyManager;
	public CallStateListener phoneStateListener;

	/**
	 * On RINGING, the hidden getITelephony method is reached through reflection and the call is
	 * ended. Any failure, such as a missing method or denied access, is printed and leaves the
	 * call ringing. Other states do nothing.
	 */
	public class CallStateListener extends PhoneStateListener {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {

			switch (state) {
				case TelephonyManager.CALL_STATE_RINGING: {
					TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
					try {

						// Looking up the class by name gives the manager's runtime class, whose
						// declared methods are searched.
						Class<?> c = Class.forName(manager.getClass().getName());
						Method m = c.getDeclaredMethod("getITelephony");
						m.setAccessible(true);
						ITelephony telephonyService = (ITelephony) m.invoke(manager);
						telephonyService.endCall();

					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				}
				default:
				case TelephonyManager.CALL_STATE_IDLE:
					break;
			}

		}
	}
	/**
	 * Set to true by the receiver when the home key closes system dialogs. Nothing in this class
	 * sets it back to false.
	 */
	public boolean homeKeyPressed;
	public SystemDialogReceiver dialogReceiver;
	public class SystemDialogReceiver extends BroadcastReceiver {
		public final String reasonExtra = "reason";
		public final String globalActionsReason = "globalactions"; //longtap power button
		public final String recentAppsReason = "recentapps";
		public final String homeKeyReason = "homekey";

		@Override public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// 关闭系统窗口的广播
			if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
				String reason = intent.getStringExtra(reasonExtra);
				// Broadcasts without a reason extra are ignored. Of the reasons, only homekey
				// changes state, while recentapps is only logged.
				if (reason != null) {
					if (reason.equals(homeKeyReason)) {
						// 表示按了home键,程序直接进入到后台
						homeKeyPressed = true;
						Logger.e("onKey:HOME");
					} else if (reason.equals(recentAppsReason)) {
						// 表示长按home键,显示最近使用的程序列表
						Logger.e("onKey:RECENT");
					}
				}
			}
		}
	}
}
