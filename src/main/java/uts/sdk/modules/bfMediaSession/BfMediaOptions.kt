package uts.sdk.modules.bfMediaSession

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * 播放信息。
 * - cover：本地封面绝对路径；原生按路径读图
 * - duration / position：秒；原生内部换算为毫秒
 * - playing：是否正在播放
 */
open class BfMediaOptions(
	@JsonNotNull
	open var title: String,
	@JsonNotNull
	open var artist: String,
	@JsonNotNull
	open var cover: String,
	@JsonNotNull
	open var duration: Number,
	@JsonNotNull
	open var position: Number,
	@JsonNotNull
	open var playing: Boolean = false,
) : UTSObject()
