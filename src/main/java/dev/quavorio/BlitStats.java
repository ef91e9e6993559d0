/*
 * Gathers per-call timings in milliseconds passed to record, and logs the
 * count, average and slowest once at least a second has passed since the window began, then starts
 * a new window.
 */
package dev.quavorio;

import android.util.Log;

public final class BlitStats {
    private float max;
    private int frameCount;
    private long start;
    private float sum;

    public BlitStats() {
    }

    public final void record(float ms) {
        long nanoTime = System.nanoTime();
        // A zero start means no window has begun, so the first call opens one.
        if (this.start == 0) {
            this.start = nanoTime;
        }
        this.frameCount++;
        this.sum += ms;
        if (ms > this.max) {
            this.max = ms;
        }
        // Log and reset the stats once per second.
        if (nanoTime - this.start >= 1000000000) {
            StringBuilder sb = new StringBuilder("📤 上屏 ");
            sb.append(this.frameCount);
            sb.append(" 次，平均 ");
            sb.append(String.format("%.1f", this.sum / this.frameCount));
            sb.append("ms 最慢 ");
            sb.append(String.format("%.1f", this.max));
            sb.append("ms");

            Log.i("mini-render", sb.toString());
            // The new window starts at this call's time and the totals reset, so this call's value
            // is counted only in the window just logged.
            this.start = nanoTime;
            this.frameCount = 0;
            this.sum = 0;
            this.max = 0;
        }
    }
}
