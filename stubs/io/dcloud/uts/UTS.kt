// Stand-in for the uni-app runtime (io.dcloud.uts), which the host app brings and no registry
// serves: only the members that this module calls.
package io.dcloud.uts

import android.app.ActivityThread
import android.content.Context

annotation class JsonNotNull

open class UTSObject

open class UTSJSONObject

object UTSAndroid {
	// The running Application, as the Android runtime gives it.
	fun getAppContext(): Context? {
		return ActivityThread.currentApplication();
	}
}

// The JS bridge hands in the callback; fnJS is the wrapper cached on it.
abstract class UTSCallback {
	open var fnJS: Any? = null;
	abstract fun invoke(vararg args: Any?): Any?;
}

object console {
	fun log(vararg args: Any?) {
		println(args.joinToString(" "));
	}
}

// Multiplies as JS numbers do: the product is a Double.
operator fun Number.times(other: Number): Number {
	return this.toDouble() * other.toDouble();
}
