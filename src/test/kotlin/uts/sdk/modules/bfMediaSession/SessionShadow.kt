/*
 * Records the last metadata, playback state and callback set on a MediaSession, and whether it was
 * released, so tests can read them back through Shadow.extract.
 */
package uts.sdk.modules.bfMediaSession

import android.media.MediaMetadata
import android.media.session.MediaSession
import android.media.session.PlaybackState
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaSession

// Keeps what the code sets on a MediaSession, which Robolectric's own shadow drops.
@Implements(MediaSession::class)
class SessionShadow : ShadowMediaSession() {
	var meta: MediaMetadata? = null
	var state: PlaybackState? = null
	/**
	 * Holding the callback lets tests fire media-button events directly.
	 */
	var cb: MediaSession.Callback? = null
	var released = false

	@Implementation fun setMetadata(m: MediaMetadata?) { meta = m }
	@Implementation fun setPlaybackState(s: PlaybackState?) { state = s }
	@Implementation fun setCallback(c: MediaSession.Callback?) { cb = c }
	@Implementation fun release() { released = true }
}
