/*
 * Schedules one of seventeen three-argument tasks as a Runnable. The tasks cover camera recording,
 * web view messaging, audio pumping, permission requests, engine disposal and frame dumps, map
 * tile and icon loading, script evaluation, encoder shutdown, background media work and video
 * events. The general constructor stores three untyped arguments and a kind, and run casts them
 * back to the callee's parameter types. Each kind therefore has a fixed expectation about what
 * first, second and third hold. A dedicated constructor fixes kind 14 for evaluating script on a
 * MiniWebGameView.
 */
package dev.quavorio;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioRecord;
import android.media.MediaCodec;

import java.io.File;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function1;

public final class MultiActionRunnable implements Runnable {
    public final int kind;

    public final Object first;

    public final Object second;

    public final Object third;

    /**
     * Arguments are stored without checks. A mismatch between kind and the objects passed shows up
     * only when run executes, as a ClassCastException.
     */
    public MultiActionRunnable(Object first, Object second, Object third, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    /**
     * Stores path in second and callback in third, the reverse of the parameter order. Case 14
     * reads them back as third then second, so evaluateScriptOnUi receives the callback before the
     * path.
     */
    public MultiActionRunnable(MiniWebGameView webView, Function1 callback, String path) {
        this.kind = 14;
        this.first = webView;
        this.third = callback;
        this.second = path;
    }

    public final void run() {
        switch(this.kind) {
            case 0:
                MiniCameraView.stopRecordingTask((MiniCameraView.Recording)this.first, (MiniCameraView)this.second, (Function1)this.third);
                break;
            case 1:
                MiniWebViews.dispatchMessage((MiniWebViews)this.first, (MiniWebViews.Bridge)this.second, (String)this.third);
                break;
            case 2:
                AvEncoder.runPumpAudio((AvEncoder)this.first, (AudioRecord)this.second, (MediaCodec)this.third);
                break;
            case 3:
                CameraPermissions.launchRequest((Context)this.first, (String)this.second, (Function2)this.third);
                break;
            case 4:
                EngineCore.disposeNative((EngineCore)this.first, (Function0)this.second, (CountDownLatch)this.third);
                break;
            case 5:
                EngineCoreExtrasKt.postDumpFrame((EngineCore)this.first, (File)this.second, (Function1)this.third);
                break;
            case 6:
                MapTiles.onTileLoaded((MapTiles)this.first, (String)this.second, (Bitmap)this.third);
                break;
            case 7:
                MapTiles.fetchAndPost((MapTiles)this.first, (String)this.second, (String)this.third);
                break;
            case 8:
                MapTiles.loadIcon((File)this.first, (String)this.second, (Function0)this.third);
                break;
            case 9:
                MapTiles.deliverIcon((String)this.first, (Bitmap)this.second, (Function0)this.third);
                break;
            case 10:
                // Unlike most kinds, the first slot here holds a Function2 event handler, not the
                // owning object.
                MiniGameView.invokeHostEvent((Function2)this.first, (String)this.second, (JSONObject)this.third);
                break;
            case 11:
                MiniGameView.evalScript((MiniGameView)this.first, (String)this.second, (Function1)this.third);
                break;
            case 12:
                MiniLivePusherView.stopEncoderOnThread((AvEncoder)this.first, (MiniLivePusherView)this.second, (MiniHostReply)this.third);
                break;
            case 13:
                MiniMediaApis.runInBackground((Function0)this.first, (MiniMediaApis)this.second, (Function1)this.third);
                break;
            case 14:
                MiniWebGameView.evaluateScriptOnUi((MiniWebGameView)this.first, (Function1)this.third, (String)this.second);
                break;
            case 15:
                MiniWebGameView.dispatchEventOnUi((MiniWebGameView)this.first, (String)this.second, (String)this.third);
                break;
            // Kind 16 and any larger value end here. Here the String is first and the VideoHost
            // second, unlike most kinds where the owner comes first.
            default:
                VideoHost.onEventTask((String)this.first, (VideoHost)this.second, (JSONObject)this.third);
        }

    }
}
