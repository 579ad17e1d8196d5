/*
 * Foreground service whose start command prepares the channel and shared session, pushes playback
 * state and posts the notification, then forwards any button action in the intent to bfDispatch.
 * Destroying it releases the shared session, so the next start creates a fresh one.
 */
package uts.sdk.modules.bfMediaSession

import android.app.Service
import android.content.Intent
import android.os.IBinder

import io.dcloud.uts.console

/**
 * 前台 Service：承载通知 Action 的回传。要点：
 * - startForeground 需在 startForegroundService 后及时调用，这里全程 try 兜底；
 * - onBind 返回 null（纯指令型 Service 即可）。
 */
open class BfMediaService : Service() {
	override fun onBind(_intent: Intent?): IBinder? {
		return null;
	}

	override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
		try {
			bfEnsureChannel();
			bfEnsureSession();
			bfPushState();
			// gRunning turns true only if this succeeds, so a failed start keeps bfUpdateMedia on
			// the full start path.
			startForeground(BF_NOTIFY_ID, bfBuildNotification());
			gRunning = true;
			console.log("[bfMedia] foreground service started");
		} catch (e: Exception) {
			console.log("[bfMedia] onStartCommand error: " + e);
		}
		// 把通知回传的动作分发给业务层
		try {
			val action = intent?.getStringExtra(BF_ACTION_EXTRA);
			if (action != null) {
				bfDispatch(action);
			}
		} catch (_e: Exception) {}
		return super.onStartCommand(intent, flags, startId);
	}

	override fun onDestroy() {
		super.onDestroy();
		try {
			stopForeground(true);
		} catch (_e: Exception) {}
		gRunning = false;
		val s = gSession;
		if (s != null) {
			try { s.setActive(false); } catch (_e: Exception) {}
			try { s.release(); } catch (_e: Exception) {}
		}
		gSession = null;
		console.log("[bfMedia] foreground service stopped");
	}
}
