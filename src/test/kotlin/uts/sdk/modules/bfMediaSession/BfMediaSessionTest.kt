/*
 * Drives the module's JS-facing entry points (show, update, stop, control listener, notification
 * check) under Robolectric and checks what reaches Android: the channel, the foreground
 * notification, and the metadata and playback state captured by SessionShadow. The entry points
 * only queue a service start, so each test pops that intent with startAsked and runs the service
 * itself before inspecting results. Module-level state such as gSession, gCover and gRunning is
 * shared with the code under test, which is why it is cleared before each test.
 */
package uts.sdk.modules.bfMediaSession

import android.app.Activity
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.media.MediaMetadata
import android.media.session.PlaybackState
import com.raltatro.english.R
import com.raltatro.english.wxapi.WXEntryActivity
import com.raltatro.english.wxapi.WXPayEntryActivity
import io.dcloud.uts.UTSCallback
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ServiceController
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SessionShadow::class])
class BfMediaSessionTest {
	private val app: Application = RuntimeEnvironment.getApplication()
	private val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

	/**
	 * The module keeps its session, options and decoded cover in top-level variables that can
	 * outlive one test, so each test starts from none and one test's session or cover cannot leak
	 * into the next.
	 */
	@Before fun reset() {
		gSession = null; gControl = null; gRunning = false; gOptions = null; gCover = null; gCoverPath = ""
	}

	private fun opts(cover: String, duration: Number, position: Number, playing: Boolean) =
		BfMediaOptionsJSONObject().apply {
			title = "Unit 3"; artist = "Lee"; this.cover = cover
			this.duration = duration; this.position = position; this.playing = playing
		}

	// Starts the service that the code asked for, as Android would; null when it asked for none.
	private fun startAsked(): ServiceController<BfMediaService>? {
		// Pops the oldest queued start request, so each call consumes exactly one, and builds a
		// fresh service instance for it.
		val intent = shadowOf(app).nextStartedService ?: return null
		return Robolectric.buildService(BfMediaService::class.java, intent).create().startCommand(0, 1)
	}

	private fun session(): SessionShadow = Shadow.extract(gSession)
	private fun labels(n: Notification) = n.actions.map { it.title.toString() }

	@Test fun showStartsForegroundServiceWithNotificationAndSessionState() {
		bfShowMediaByJs(opts("/sdcard/cover.png", 215.3471, 37.4815, true))
		val service = startAsked()!!.get()
		assertEquals(NotificationManager.IMPORTANCE_LOW, nm.getNotificationChannel(BF_CHANNEL_ID).importance)
		assertEquals(BF_NOTIFY_ID, shadowOf(service).lastForegroundNotificationId)
		val n = shadowOf(service).lastForegroundNotification
		assertEquals("Unit 3", n.extras.getString(Notification.EXTRA_TITLE))
		assertEquals("Lee", n.extras.getString(Notification.EXTRA_TEXT))
		assertNotNull(n.getLargeIcon())
		assertEquals(listOf("上一首", "暂停", "下一首"), labels(n))
		assertEquals(io.dcloud.uni_modules.bf_media_session.R.drawable.bf_ic_pause, n.actions[1].getIcon().resId)
		assertEquals(R.drawable.icon, n.smallIcon.resId)
		assertTrue(n.flags and Notification.FLAG_ONGOING_EVENT != 0)
		val meta = session().meta!!
		assertEquals("Lee", meta.getString(MediaMetadata.METADATA_KEY_ARTIST))
		assertEquals("溪行爽闻英语", meta.getString(MediaMetadata.METADATA_KEY_ALBUM))
		// Seconds become whole milliseconds by dropping the fraction: 215.3471 s is 215347.1 ms,
		// kept as 215347.
		assertEquals(215347L, meta.getLong(MediaMetadata.METADATA_KEY_DURATION))
		assertNotNull(meta.getBitmap(MediaMetadata.METADATA_KEY_ART))
		val state = session().state!!
		assertEquals(PlaybackState.STATE_PLAYING, state.state)
		// 37.4815 s is 37481.5 ms; expecting 37481 shows the half is dropped rather than rounded
		// up.
		assertEquals(37481L, state.position)
		assertEquals(1f, state.playbackSpeed)
		assertEquals(PlaybackState.ACTION_PLAY or PlaybackState.ACTION_PAUSE or PlaybackState.ACTION_PLAY_PAUSE
			or PlaybackState.ACTION_SKIP_TO_NEXT or PlaybackState.ACTION_SKIP_TO_PREVIOUS
			or PlaybackState.ACTION_SEEK_TO, state.actions)
		gRunning = false // the system restarts the sticky service with no intent
		val restarted: Service = Robolectric.buildService(BfMediaService::class.java).create().get()
		restarted.onStartCommand(null, 0, 2)
		assertTrue(gRunning)
	}

	@Test fun updateFallsBackToShowThenReplacesNotificationInPlace() {
		// With no session yet, update behaves like show and asks for the service; an empty cover
		// leaves both the large icon and the art bitmap unset.
		bfUpdateMediaByJs(opts("", 215, 3, true))
		startAsked()!!
		assertNull(nm.activeNotifications.first().notification.getLargeIcon())
		assertNull(session().meta!!.getBitmap(MediaMetadata.METADATA_KEY_ART))
		bfUpdateMediaByJs(opts("", 215, 12.5, false))
		// Once the service runs, a second update queues no further start and reposts the
		// notification under the same id.
		assertNull(startAsked())
		val n = shadowOf(nm).getNotification(BF_NOTIFY_ID)
		assertEquals("播放", labels(n)[1])
		// While paused the notification is not ongoing, so it can be dismissed; 12.5 s becomes
		// 12500 ms and the speed drops to 0.
		assertEquals(0, n.flags and Notification.FLAG_ONGOING_EVENT)
		assertEquals(215000L, session().meta!!.getLong(MediaMetadata.METADATA_KEY_DURATION))
		val state = session().state!!
		assertEquals(PlaybackState.STATE_PAUSED, state.state)
		assertEquals(12500L, state.position)
		assertEquals(0f, state.playbackSpeed)
	}

	@Test fun stopReleasesSessionSoTheNextShowBuildsANewOneAndDecodesTheCoverAgain() {
		bfShowMediaByJs(opts("/sdcard/cover.png", 215, 0, true))
		val controller = startAsked()!!
		val first = gSession
		val cover = gCover
		bfUpdateMediaByJs(opts("/sdcard/cover.png", 215, 1, true))
		// The same cover path reuses the bitmap already decoded instead of reading the file again.
		assertSame(cover, gCover)
		bfStopMediaByJs()
		assertEquals(BfMediaService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
		// Stop only queues a stop request; the session is released when the service is destroyed,
		// so the test destroys it by hand.
		controller.destroy()
		assertTrue(Shadow.extract<SessionShadow>(first).released)
		assertNull(gSession)
		bfUpdateMediaByJs(opts("/sdcard/cover.png", 215, 0, true))
		startAsked()!!
		assertNotSame(first, gSession)
		assertNotSame(cover, gCover)
	}

	@Test fun notificationsEnabledFollowsTheUserSetting() {
		assertTrue(bfIsMediaNotificationEnabledByJs())
		shadowOf(nm).setNotificationsEnabled(false)
		assertFalse(bfIsMediaNotificationEnabledByJs())
	}

	@Test fun controlsReachTheListenerFromSessionAndNotificationButtons() {
		bfShowMediaByJs(opts("", 215, 0, true))
		val service = startAsked()!!.get()
		// The captured callback lets the test act as the system's media controls; this first
		// onPlay comes before any listener is set and so records nothing.
		val cb = session().cb!!
		cb.onPlay()
		val events = mutableListOf<String>()
		onMediaControlByJs(object : UTSCallback() {
			override fun invoke(vararg args: Any?): Any? {
				events.add(args[0] as String)
				// Throwing on the first event checks that a failing listener does not keep later
				// events from arriving.
				if (args[0] == "play") throw IllegalStateException("listener failed")
				return null
			}
		})
		cb.onPlay(); cb.onPause(); cb.onStop(); cb.onSkipToNext(); cb.onSkipToPrevious(); cb.onSeekTo(65432)
		for (action in shadowOf(service).lastForegroundNotification.actions) {
			action.actionIntent.send()
			// Each button's pending intent starts the service, so a start must be queued after
			// every send, and running it delivers the press.
			startAsked()!!
		}
		// onStop is reported as a second pause, onSeekTo(65432) in whole seconds as seek:65, and
		// the three buttons give prev, toggle and next.
		assertEquals(listOf("play", "pause", "pause", "next", "prev", "seek:65", "prev", "toggle", "next"), events)
	}

	@Test fun weChatSignInCallbackOpensAndFinishes() {
		assertTrue(Robolectric.buildActivity(WXEntryActivity::class.java).setup().get().isFinishing)
	}

	@Test fun weChatPaymentCallbackOpensAndFinishesUnpaid() {
		val activity = Robolectric.buildActivity(WXPayEntryActivity::class.java).setup().get()
		assertTrue(activity.isFinishing)
		assertNotEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
	}
}
