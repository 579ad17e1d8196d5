/*
 * Turns MediaSession transport callbacks into string events for bfDispatch; stop is reported as
 * pause.
 */
package uts.sdk.modules.bfMediaSession

import android.media.session.MediaSession

/**
 * 媒体会话回调：把系统/蓝牙/通知传来的播放控制转发给业务层。
 * seek 反馈为"秒"。
 */
open class BfMediaCallback : MediaSession.Callback() {
	override fun onPlay() { bfDispatch("play") }
	override fun onPause() { bfDispatch("pause") }
	override fun onStop() { bfDispatch("pause") }
	override fun onSkipToNext() { bfDispatch("next") }
	override fun onSkipToPrevious() { bfDispatch("prev") }
	/**
	 * Integer division truncates milliseconds to whole seconds, so 83500 becomes "seek:83".
	 */
	override fun onSeekTo(pos: Long) { bfDispatch("seek:" + (pos / 1000).toString()) }
}
