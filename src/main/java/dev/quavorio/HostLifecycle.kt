/*
 * Ties engine callbacks to one Activity. Application-wide lifecycle events are filtered by
 * identity, so only that Activity's resume, pause and destroy reach the engine, while memory
 * pressure is forwarded regardless of which Activity is showing. register and unregister do
 * nothing when repeated, because of the registered flag.
 */
package dev.quavorio

import android.app.Activity
import android.app.Application
import android.content.ComponentCallbacks2
import android.content.res.Configuration

/**
 * 宿主生命周期：按当前 Activity 派发前后台，并在 trimMemory 阶梯转发内存回收。
 * destroy 只在当前 Activity destroyed 时触发，不会被无关 Activity 误触发。
 */
internal class HostLifecycle(
    private val activity: Activity,
    private val resume: () -> Unit,
    private val pause: () -> Unit,
    private val trimMemory: (Int) -> Unit,
    private val destroy: () -> Unit,
) : Application.ActivityLifecycleCallbacks, ComponentCallbacks2 {
    private var registered = false

    fun register() {
        if (registered) return
        registered = true
        activity.application.registerActivityLifecycleCallbacks(this)
        activity.application.registerComponentCallbacks(this)
    }

    fun unregister() {
        if (!registered) return
        registered = false
        activity.application.unregisterActivityLifecycleCallbacks(this)
        activity.application.unregisterComponentCallbacks(this)
    }

    override fun onActivityResumed(a: Activity) {
        if (a === activity) resume()
    }

    override fun onActivityPaused(a: Activity) {
        if (a === activity) pause()
    }

    override fun onActivityDestroyed(a: Activity) {
        if (a !== activity) return
        // Unregistering before destroy stops further callbacks from reaching this object once the
        // engine is torn down.
        unregister()
        destroy()
    }

    /**
     * onLowMemory is mapped to the most severe running trim level so a single handler covers both
     * paths.
     */
    override fun onLowMemory() = trimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL)

    override fun onTrimMemory(level: Int) = trimMemory(level)

    override fun onActivityCreated(a: Activity, b: android.os.Bundle?) = Unit

    override fun onActivityStarted(a: Activity) = Unit

    override fun onActivityStopped(a: Activity) = Unit

    override fun onActivitySaveInstanceState(a: Activity, b: android.os.Bundle) = Unit

    override fun onConfigurationChanged(c: Configuration) = Unit
}
