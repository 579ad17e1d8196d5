/*
 * Runs one full round with values taken from -D system properties: show, a press of every
 * notification button, an update to paused, the notification check and a stop, printing the
 * notification and received events along the way. One service controller is kept so that all start
 * requests reach a single instance, as on a device.
 */
package uts.sdk.modules.bfMediaSession

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import io.dcloud.uts.UTSCallback
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

// The example: does the uni-app host's part once, under Robolectric as the Android side, and
// prints what came back. It asserts nothing; only the README's command runs it.
@RunWith(RobolectricTestRunner::class)
class MediaExample {
	private val app = RuntimeEnvironment.getApplication()
	private var service: ServiceController<BfMediaService>? = null
	private var startId = 0

	// Android's part: starts each service that the code asked for (Robolectric only records it).
	private fun startAsked() {
		// Drains the queue, so every start requested since the last call is delivered in order
		// with a rising start id.
		while (true) {
			val intent = shadowOf(app).nextStartedService ?: return
			// Only the first request builds and creates the service; later requests reuse it and
			// hand their intent over through withIntent.
			val s = service ?: Robolectric.buildService(BfMediaService::class.java, intent).create()
			service = s
			s.withIntent(intent).startCommand(0, ++startId)
		}
	}

	private fun describe(n: Notification) = "\"" + n.extras.getCharSequence(Notification.EXTRA_TITLE) + "\" / \"" +
		n.extras.getCharSequence(Notification.EXTRA_TEXT) + "\" buttons " + n.actions.map { it.title }

	@Test fun run() {
		val events = mutableListOf<String>()
		onMediaControlByJs(object : UTSCallback() {
			override fun invoke(vararg args: Any?): Any? {
				println("event: " + args[0])
				events.add(args[0].toString())
				return null
			}
		})
		var cover = System.getProperty("cover", "")
		// Without a cover property, a blank 64 by 64 PNG is written to a temp file so that cover
		// decoding still runs.
		if (cover == "") {
			val file = File.createTempFile("cover", ".png")
			ImageIO.write(BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB), "png", file)
			cover = file.path
		}
		val options = BfMediaOptionsJSONObject()
		options.title = System.getProperty("title", "Unit 1")
		options.artist = System.getProperty("artist", "Ann")
		options.cover = cover
		options.duration = System.getProperty("duration", "215.5").toDouble()
		options.position = System.getProperty("position", "12.5").toDouble()
		options.playing = System.getProperty("playing", "true").toBoolean()
		bfShowMediaByJs(options)
		startAsked()
		val shown = shadowOf(service!!.get()).lastForegroundNotification
		println("notification: " + describe(shown))
		for (action in shown.actions) {
			action.actionIntent.send()
			startAsked()
		}
		println("events received: " + events)
		options.playing = false
		bfUpdateMediaByJs(options)
		startAsked()
		val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
		println("after update: " + describe(shadowOf(nm).getNotification(BF_NOTIFY_ID)))
		println("notifications enabled: " + bfIsMediaNotificationEnabledByJs())
		bfStopMediaByJs()
		// The service is destroyed only if stop actually queued a stop request, mirroring the
		// system acting on it.
		if (shadowOf(app).nextStoppedService != null) {
			service?.destroy()
		}
	}
}
