/*
 * Holds the module's shared state and drives the media notification. bfShowMedia stores the
 * options, loads the cover and starts BfMediaService, whose start command builds the channel,
 * session, playback state and notification. While the service runs, bfUpdateMedia refreshes the
 * session and notification in place. Session callbacks and notification buttons both end in
 * bfDispatch, which calls the single registered listener. bfStopMedia stops the service and clears
 * the options and cover cache, and the ByJs functions adapt JSON options and JS callbacks to these
 * entry points.
 */
package uts.sdk.modules.bfMediaSession

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadata
import android.media.ThumbnailUtils
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.os.Build

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.console
import io.dcloud.uts.times

val BF_CHANNEL_ID: String = "bf_media_playback";
val BF_NOTIFY_ID: Int = 8801;
val BF_ACTION_CONTROL: String = "uts.sdk.modules.bfMediaSession.CONTROL";
val BF_ACTION_EXTRA: String = "bf_media_action";
/**
 * Target width and height in pixels of the square cover thumbnail.
 */
val BF_COVER_SIZE: Int = 400;

// ============================== 跨页/跨 Service 共享的静态状态 ==============================
// 以封面“绝对路径”作为身份键：仅当路径真正变化才重新解码/缩放，BitmapFactory + extractThumbnail
// 为阻塞调用，不宜重复执行。
var gManager: NotificationManager? = null;
/**
 * Created once by bfEnsureSession and reused; only BfMediaService.onDestroy releases and clears
 * it.
 */
var gSession: MediaSession? = null;
var gOptions: BfMediaOptions? = null;
var gCover: Bitmap? = null;
/**
 * Path of the cover held in gCover, compared with the options' path to skip decoding again.
 */
var gCoverPath: String = "";
/**
 * Set only by the service after startForeground; bfUpdateMedia uses it to choose between
 * refreshing in place and a full start.
 */
var gRunning: Boolean = false;
/**
 * Single listener slot: each registration replaces the previous one.
 */
var gControl: ((event: String) -> Unit)? = null;

fun bfCtx(): Context {
	return UTSAndroid.getAppContext()!!;
}

// ============================== 封面解码与缩放 ==============================
fun bfLoadCover() {
	// Missing options count as an empty path. An unchanged path keeps the current bitmap. A
	// changed path drops the old bitmap first, so a failed decode leaves no cover rather than a
	// stale one.
	val info = gOptions;
	val path = if (info == null) "" else info.cover;
	if (path == gCoverPath) {
		return;
	}
	gCoverPath = path;
	gCover = null;
	if (path == "") {
		return;
	}
	try {
		val src = BitmapFactory.decodeFile(path);
		if (src == null) {
			console.log("[bfMedia] cover decode returned null: " + path);
			return;
		}
		var bmp: Bitmap = src;
		try {
			// Crops and scales to a square; if this throws or returns null, the full decoded image
			// is kept.
			val tmp = ThumbnailUtils.extractThumbnail(src, BF_COVER_SIZE, BF_COVER_SIZE);
			if (tmp != null) {
				bmp = tmp;
			}
		} catch (e: Exception) {
			console.log("[bfMedia] extractThumbnail failed: " + e);
		}
		gCover = bmp;
		console.log("[bfMedia] cover loaded");
	} catch (e: Exception) {
		console.log("[bfMedia] cover decode error: " + e);
	}
}

// ============================== 回调分发 ==============================
fun bfDispatch(event: String) {
	// With no listener, events are dropped. Listener exceptions are logged here, so they never
	// reach the session callback or the service.
	val cb = gControl;
	if (cb == null) {
		return;
	}
	try {
		cb(event);
	} catch (e: Exception) {
		console.log("[bfMedia] control callback error: " + e);
	}
}

// ============================== 通道 / 会话 ==============================
fun bfEnsureChannel() {
	try {
		val ctx = bfCtx();
		val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager;
		gManager = nm;
		// Channels exist only from API 26; on older versions the manager is still cached for later
		// notify calls.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			val ch = NotificationChannel(BF_CHANNEL_ID, "播放控制", NotificationManager.IMPORTANCE_LOW);
			ch.setShowBadge(false);
			ch.setDescription("音频播放控制与进度");
			nm.createNotificationChannel(ch);
		}
	} catch (e: Exception) {
		console.log("[bfMedia] ensureChannel error: " + e);
	}
}

fun bfEnsureSession() {
	// The early return keeps one session across shows and updates until onDestroy releases it.
	if (gSession != null) {
		return;
	}
	try {
		val s = MediaSession(bfCtx(), "RaltaTroMedia");
		s.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS + MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
		s.setCallback(BfMediaCallback());
		s.setActive(true);
		gSession = s;
		console.log("[bfMedia] MediaSession created");
	} catch (e: Exception) {
		console.log("[bfMedia] ensureSession error: " + e);
	}
}

// ============================== 元数据 / 播放状态 ==============================
fun bfPushState() {
	val s = gSession;
	val info = gOptions;
	// Nothing is pushed until both the session and the options exist.
	if (s == null || info == null) {
		return;
	}
	try {
		val metaBuilder = MediaMetadata.Builder();
		metaBuilder.putString(MediaMetadata.METADATA_KEY_TITLE, info.title);
		metaBuilder.putString(MediaMetadata.METADATA_KEY_ARTIST, info.artist);
		metaBuilder.putString(MediaMetadata.METADATA_KEY_ALBUM, "溪行爽闻英语");
		// Options carry seconds and the session wants milliseconds, so a duration of 215.5 becomes
		// 215500.
		metaBuilder.putLong(MediaMetadata.METADATA_KEY_DURATION, (info.duration * 1000).toLong());
		val cov = gCover;
		if (cov != null) {
			metaBuilder.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, cov);
			metaBuilder.putBitmap(MediaMetadata.METADATA_KEY_ART, cov);
		}
		s.setMetadata(metaBuilder.build());
		val state = if (info.playing) PlaybackState.STATE_PLAYING else PlaybackState.STATE_PAUSED;
		// A speed of 0 while paused keeps controllers from advancing the shown position.
		val speed = if (info.playing) 1.0f else 0.0f;
		val stateBuilder = PlaybackState.Builder();
		// These flags declare which controls the system and media buttons may send to
		// BfMediaCallback.
		stateBuilder.setActions(
			PlaybackState.ACTION_PLAY + PlaybackState.ACTION_PAUSE + PlaybackState.ACTION_PLAY_PAUSE
			+ PlaybackState.ACTION_SKIP_TO_NEXT + PlaybackState.ACTION_SKIP_TO_PREVIOUS
			+ PlaybackState.ACTION_SEEK_TO);
		stateBuilder.setState(state, (info.position * 1000).toLong(), speed);
		s.setPlaybackState(stateBuilder.build());
	} catch (e: Exception) {
		console.log("[bfMedia] pushState error: " + e);
	}
}

// ============================== 通知 ==============================
fun bfActionIntent(action: String, reqCode: Int): PendingIntent {
	val ctx = bfCtx();
	val i = Intent(ctx, BfMediaService::class.java);
	i.setAction(BF_ACTION_CONTROL);
	i.putExtra(BF_ACTION_EXTRA, action);
	// Extras are not part of intent matching, so each button needs its own request code; with a
	// shared code, FLAG_UPDATE_CURRENT would overwrite one button's action with another's.
	val pi = PendingIntent.getService(ctx, reqCode, i, PendingIntent.FLAG_UPDATE_CURRENT + PendingIntent.FLAG_IMMUTABLE);
	return pi!!;
}

fun bfIconId(name: String, fallback: String): Int {
	try {
		val ctx = bfCtx();
		val res = ctx.getResources();
		// Looks in the app's package first, then the module's, then the platform's built-in
		// drawable; it returns 0 if none matches or the lookup throws.
		var id = res.getIdentifier(name, "drawable", ctx.getPackageName());
		if (id == 0) {
			id = res.getIdentifier(name, "drawable", "io.dcloud.uni_modules.bf_media_session");
		}
		if (id == 0) {
			id = res.getIdentifier(fallback, "drawable", "android");
		}
		return id;
	} catch (_e: Exception) {
		return 0;
	}
}

fun bfBuildNotification(): Notification {
	val ctx = bfCtx();
	val smallIcon = ctx.getApplicationInfo().icon;
	val iPrev = bfIconId("bf_ic_prev", "ic_media_previous");
	val iPlay = bfIconId("bf_ic_play", "ic_media_play");
	val iPause = bfIconId("bf_ic_pause", "ic_media_pause");
	val iNext = bfIconId("bf_ic_next", "ic_media_next");
	val info = gOptions;
	// Without options the notification still builds, with a default title, empty text and the
	// paused button.
	val title = if (info != null) info.title else "溪行爽闻英语";
	val artist = if (info != null) info.artist else "";
	val playing = if (info != null) info.playing else false;
	val b: Notification.Builder;
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
		b = Notification.Builder(ctx, BF_CHANNEL_ID);
	} else {
		b = Notification.Builder(ctx);
	}
	b.setSmallIcon(smallIcon);
	val cov = gCover;
	if (cov != null) {
		b.setLargeIcon(cov);
	}
	b.setContentTitle(title);
	b.setContentText(artist);
	b.setVisibility(Notification.VISIBILITY_PUBLIC);
	b.setCategory(Notification.CATEGORY_TRANSPORT);
	b.setOnlyAlertOnce(true);
	b.setShowWhen(false);
	b.setOngoing(playing);
	b.setDefaults(0);
	b.addAction(iPrev, "上一首", bfActionIntent("prev", 1));
	// The middle button always sends "toggle"; only its icon and label follow the playing flag.
	b.addAction(if (playing) iPause else iPlay, if (playing) "暂停" else "播放", bfActionIntent("toggle", 2));
	b.addAction(iNext, "下一首", bfActionIntent("next", 3));
	val s = gSession;
	// Without a session the notification is built without MediaStyle.
	if (s != null) {
		val st = Notification.MediaStyle();
		st.setMediaSession(s.getSessionToken());
		b.setStyle(st);
	}
	try {
		val pm = ctx.getPackageManager();
		// Tapping the notification opens the app's launch activity; if there is none, no content
		// intent is set.
		val launch = pm.getLaunchIntentForPackage(ctx.getPackageName());
		if (launch != null) {
			val pi = PendingIntent.getActivity(ctx, 0, launch, PendingIntent.FLAG_UPDATE_CURRENT + PendingIntent.FLAG_IMMUTABLE);
			if (pi != null) {
				b.setContentIntent(pi);
			}
		}
	} catch (e: Exception) {
		console.log("[bfMedia] contentIntent error: " + e);
	}
	return b.build();
}

// ============================== 模块方法 ==============================
fun bfShowMedia(options: BfMediaOptions) {
	// The options go into gOptions first because the service reads them from there, not from the
	// intent.
	gOptions = options;
	bfLoadCover();
	try {
		bfEnsureChannel();
		val ctx = bfCtx();
		val i = Intent(ctx, BfMediaService::class.java);
		i.setAction(BF_ACTION_CONTROL);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// From API 26 this requires the service to call startForeground promptly, which
			// BfMediaService does in onStartCommand.
			ctx.startForegroundService(i);
		} else {
			ctx.startService(i);
		}
	} catch (e: Exception) {
		console.log("[bfMedia] bfShowMedia error: " + e);
	}
}

fun bfUpdateMedia(options: BfMediaOptions) {
	gOptions = options;
	// On the fallback path, the later bfLoadCover call inside bfShowMedia finds the path unchanged
	// and returns at once.
	bfLoadCover();
	try {
		if (!gRunning) {
			bfShowMedia(options);
			return;
		}
		// 服务已跑着：直接刷新系统级状态与通知正文，无需重启 Service
		bfPushState();
		// Normally cached by the service's bfEnsureChannel call; it is retried here if that call
		// failed.
		var nm = gManager;
		if (nm == null) {
			bfEnsureChannel();
			nm = gManager;
		}
		if (nm != null) {
			// Reusing BF_NOTIFY_ID replaces the foreground notification in place instead of adding
			// a second one.
			nm.notify(BF_NOTIFY_ID, bfBuildNotification());
		}
	} catch (e: Exception) {
		console.log("[bfMedia] bfUpdateMedia error: " + e);
	}
}

fun bfStopMedia() {
	try {
		val ctx = bfCtx();
		val i = Intent(ctx, BfMediaService::class.java);
		ctx.stopService(i);
	} catch (_e: Exception) {}
	// State is cleared at once rather than in onDestroy. Resetting gCoverPath makes the next show
	// decode the cover again, even for the same path.
	gRunning = false;
	gOptions = null;
	gCoverPath = "";
	gCover = null;
}

fun bfIsMediaNotificationEnabled(): Boolean {
	try {
		val ctx = bfCtx();
		val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager;
		// Before API 24 there is no such query, so it reports enabled; any failure also reports
		// enabled.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			return nm.areNotificationsEnabled();
		}
		return true;
	} catch (_e: Exception) {
		return true;
	}
}

fun onMediaControl(callback: (event: String) -> Unit) {
	gControl = callback;
}

// ============================== JS 侧桥接（UTSJSONObject） ==============================
fun bfShowMediaByJs(options: BfMediaOptionsJSONObject): Unit {
	// Reading a lateinit field that was never set throws before the options are built.
	bfShowMedia(BfMediaOptions(
		title = options.title,
		artist = options.artist,
		cover = options.cover,
		duration = options.duration,
		position = options.position,
		playing = options.playing
	));
}

fun bfUpdateMediaByJs(options: BfMediaOptionsJSONObject): Unit {
	bfUpdateMedia(BfMediaOptions(
		title = options.title,
		artist = options.artist,
		cover = options.cover,
		duration = options.duration,
		position = options.position,
		playing = options.playing
	));
}

fun bfStopMediaByJs(): Unit {
	bfStopMedia();
}

fun bfIsMediaNotificationEnabledByJs(): Boolean {
	return bfIsMediaNotificationEnabled();
}

fun onMediaControlByJs(callback: UTSCallback): Unit {
	// 复用已缓存在回调上的 JS 包装函数，没有时才新建
	if (callback.fnJS == null) {
		callback.fnJS = fun(event: String): Unit {
			callback.invoke(event);
		};
	}
	// Because the wrapper is cached on the callback, registering the same JS callback again hands
	// over the same function object.
	@Suppress("UNCHECKED_CAST")
	onMediaControl(callback.fnJS as (event: String) -> Unit);
}
