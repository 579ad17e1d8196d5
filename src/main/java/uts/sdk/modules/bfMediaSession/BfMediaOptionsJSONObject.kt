/*
 * JSON-shaped mirror of the playback options; the ByJs bridge functions copy each field into a
 * BfMediaOptions before use.
 */
package uts.sdk.modules.bfMediaSession

import io.dcloud.uts.UTSJSONObject

/**
 * 与 BfMediaOptions 字段一致的 JSON 外形，供 JS 侧桥接使用。
 */
open class BfMediaOptionsJSONObject : UTSJSONObject() {
	open lateinit var title: String;
	open lateinit var artist: String;
	open lateinit var cover: String;
	open lateinit var duration: Number;
	open lateinit var position: Number;
	open var playing: Boolean = false;
}
