/*
 * Translates Android MotionEvents into native pointer calls and tracks at most two pointer ids:
 * the first finger down, held as primary, and the next distinct one, held as secondary. Primary
 * input goes out through send, nativePointerUpAt or nativePointerMoveAt, and secondary input
 * through sendSecondary or a direct nativePointer2 call. Every coordinate is divided by scale before it
 * enters session.run. The two ids persist between calls, so a gesture's events must reach one
 * instance in order. ACTION_DOWN, ACTION_UP and ACTION_CANCEL reset both ids.
 */
package dev.quavorio

import android.view.MotionEvent

/**
 * Multi-touch dispatcher. Routes the primary + secondary pointer pair to
 * the native side; additional pointers are ignored. Raw coordinates are
 * divided by the given scale before they are forwarded.
 */
class MiniTouch {
    companion object {
        // Pointer actions passed to the native side.
        private const val DOWN = 0
        /**
         * MOVE is sent only through nativePointer2; primary moves use nativePointerMoveAt instead.
         */
        private const val MOVE = 1
        private const val UP   = 2
        private const val CANCEL = 3

        // The session.run blocks of send, sendSecondary and the ACTION_UP release, for
        // TouchDispatchFunction and TouchFunction; h is the engine handle run supplies.
        @JvmStatic fun dispatchPointer(action: Int, rawX: Float, rawY: Float, scale: Float, h: Long): Any =
            MiniEngine.nativePointer(h, action, rawX / scale, rawY / scale)

        @JvmStatic fun dispatchSecondaryPointer(action: Int, rawX: Float, rawY: Float, scale: Float, h: Long): Any =
            MiniEngine.nativePointer2(h, action, rawX / scale, rawY / scale)

        @JvmStatic fun releasePointerAt(x: Float, y: Float, eventTime: Double, h: Long): Any =
            MiniEngine.nativePointerUpAt(h, x, y, eventTime)
    }

    /**
     * INVALID_POINTER_ID marks an empty slot. The slots hold pointer ids rather than indices
     * because indices shift as fingers come and go.
     */
    private var primary = MotionEvent.INVALID_POINTER_ID
    private var secondary = MotionEvent.INVALID_POINTER_ID

    /**
     * Forward a MotionEvent. Returns true if the event was consumed.
     */
    fun forward(session: EngineSession, event: MotionEvent, scale: Float): Boolean {
        return when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // This is the first finger of a new gesture, at index 0, so any slot state left by
                // an unfinished earlier gesture is discarded.
                primary = event.getPointerId(0)
                secondary = MotionEvent.INVALID_POINTER_ID
                send(session, scale, DOWN, event.x, event.y)
                true
            }
            MotionEvent.ACTION_POINTER_DOWN -> {
                val idx = event.actionIndex
                // A third finger is consumed without being forwarded, since the secondary slot is
                // already taken.
                if (secondary == MotionEvent.INVALID_POINTER_ID &&
                    event.getPointerId(idx) != primary) {
                    secondary = event.getPointerId(idx)
                    sendSecondary(session, scale, DOWN, event.getX(idx), event.getY(idx))
                }
                true
            }
            MotionEvent.ACTION_POINTER_UP -> {
                val idx = event.actionIndex
                val pid = event.getPointerId(idx)
                // Lifting an untracked third finger changes no state.
                if (pid == secondary) {
                    sendSecondary(session, scale, UP, event.getX(idx), event.getY(idx))
                    secondary = MotionEvent.INVALID_POINTER_ID
                } else if (pid == primary && secondary != MotionEvent.INVALID_POINTER_ID) {
                    // Primary lifted with secondary still down: emit up2 at the
                    // secondary's last position, then promote secondary → primary.
                    val sIdx = event.findPointerIndex(secondary)
                    // findPointerIndex returns -1 when the id is absent; the up2 is then skipped,
                    // but the promotion still happens.
                    if (sIdx >= 0) {
                        sendSecondary(session, scale, UP, event.getX(sIdx), event.getY(sIdx))
                    }
                    // The promoted finger then drives primary MOVE events through
                    // findPointerIndex(primary), though no primary DOWN is sent for it.
                    primary = secondary
                    secondary = MotionEvent.INVALID_POINTER_ID
                }
                true
            }
            MotionEvent.ACTION_UP -> {
                // A tracked secondary is closed first, so the native side gets up2 before the
                // primary release; that up2 uses the coordinates of index 0.
                val wasTracking = secondary != MotionEvent.INVALID_POINTER_ID
                if (wasTracking) {
                    sendSecondary(session, scale, UP, event.getX(), event.getY())
                }
                primary = MotionEvent.INVALID_POINTER_ID
                secondary = MotionEvent.INVALID_POINTER_ID
                // The primary release carries the event time.
                val x = event.getX() / scale
                val y = event.getY() / scale
                // eventTime is in uptime milliseconds and is widened to Double for
                // nativePointerUpAt.
                val eventTime = event.eventTime.toDouble()
                session.run { ts -> MiniEngine.nativePointerUpAt(ts, x, y, eventTime) }
                true
            }
            MotionEvent.ACTION_CANCEL -> {
                // Gesture interrupted by the system: cancel both slots.
                val hadSecondary = secondary != MotionEvent.INVALID_POINTER_ID
                if (hadSecondary) {
                    // No position is forwarded for a cancel, so zeros are sent; the secondary is
                    // cancelled before the primary, the same order as on release.
                    sendSecondary(session, scale, CANCEL, 0f, 0f)
                }
                primary = MotionEvent.INVALID_POINTER_ID
                secondary = MotionEvent.INVALID_POINTER_ID
                send(session, scale, CANCEL, 0f, 0f)
                true
            }
            MotionEvent.ACTION_MOVE -> {
                val pIdx = event.findPointerIndex(primary)
                // A MOVE without the primary id, for example one arriving with no preceding DOWN,
                // is consumed without being forwarded.
                if (pIdx < 0) return true
                val sIdx = if (secondary != MotionEvent.INVALID_POINTER_ID)
                    event.findPointerIndex(secondary) else -1

                // Forward the batched historical samples of the primary pointer,
                // followed by the current one.
                val h = event.historySize
                // A MOVE that batches 3 historical samples gives 4 entries: indices 0 to 2 hold
                // history, oldest first, and index 3 holds the current position, each with its own
                // timestamp.
                val totalSamples = h + 1
                val xs = FloatArray(totalSamples)
                val ys = FloatArray(totalSamples)
                val ts = LongArray(totalSamples)
                for (i in 0 until h) {
                    xs[i] = event.getHistoricalX(pIdx, i) / scale
                    ys[i] = event.getHistoricalY(pIdx, i) / scale
                    // The historical event time is shared by all pointers, so it takes no pointer
                    // index.
                    ts[i] = event.getHistoricalEventTime(i)
                }
                xs[h] = event.getX(pIdx) / scale
                ys[h] = event.getY(pIdx) / scale
                ts[h] = event.eventTime

                val secX: Float
                val secY: Float
                val haveSec: Boolean
                // The secondary sends only its current position; its historical samples are not
                // forwarded.
                if (sIdx >= 0) {
                    secX = event.getX(sIdx) / scale
                    secY = event.getY(sIdx) / scale
                    haveSec = true
                } else {
                    secX = 0f; secY = 0f; haveSec = false
                }
                // All values are copied out of the event before the lambda runs, and every sample
                // plus the optional secondary move goes through one run call. Inside the lambda,
                // ts_ms is the value that session.run supplies, while ts is the timestamp array.
                session.run { ts_ms ->
                    for (i in 0 until totalSamples) {
                        MiniEngine.nativePointerMoveAt(ts_ms, xs[i], ys[i], ts[i].toDouble())
                    }
                    if (haveSec) MiniEngine.nativePointer2(ts_ms, MOVE, secX, secY)
                }
                true
            }
            else -> false
        }
    }

    /**
     * Callers pass raw view coordinates: x 540 at scale 2.0 is sent as 270. The Boolean from
     * session.run is ignored by forward.
     */
    private fun send(session: EngineSession, scale: Float, action: Int, rawX: Float, rawY: Float): Boolean =
        session.run { ts -> MiniEngine.nativePointer(ts, action, rawX / scale, rawY / scale) }

    private fun sendSecondary(session: EngineSession, scale: Float, action: Int, rawX: Float, rawY: Float): Boolean =
        session.run { ts -> MiniEngine.nativePointer2(ts, action, rawX / scale, rawY / scale) }
}
