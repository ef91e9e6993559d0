/*
 * Gathers per-call timings passed to record, in milliseconds going by the log text, and logs the
 * count, average and slowest once at least a second has passed since the window began, then starts
 * a new window.
 */
package dev.quavorio;

import android.util.Log;

import java.util.Arrays;

public final class BlitStats {
    private float max;
    private int frameCount;
    private long start;
    private float sum;

    public BlitStats() {
    }

    public final void record(float f) {
        long nanoTime = System.nanoTime();
        // A zero start means no window has begun, so the first call opens one.
        if (this.start == 0) {
            this.start = nanoTime;
        }
        int i = this.frameCount + 1;
        this.frameCount = i;
        this.sum += f;
        float f2 = this.max;
        if (f > f2) {
            this.max = f;
        }
        // Log and reset the stats once per second.
        if (nanoTime - this.start >= 1000000000) {
            StringBuilder sb = new StringBuilder("📤 上屏 ");
            sb.append(i);
            sb.append(" 次，平均 ");
            Object[] objArr = {Float.valueOf(this.sum / i)};
            sb.append(String.format("%.1f", Arrays.copyOf(objArr, objArr.length)));
            sb.append("ms 最慢 ");
            objArr = new Object[]{Float.valueOf(this.max)};
            sb.append(String.format("%.1f", Arrays.copyOf(objArr, objArr.length)));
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
