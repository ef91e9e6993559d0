/*
 * Declares what container code drives on a mini-game web backend: its view and lifecycle,
 * JavaScript evaluation, replies and events sent to the engine, and paired getters and setters for
 * the host-event handler, the first-frame callback and two debug flags.
 */
package dev.quavorio;

import android.view.View;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

/**
 * Operations the container code uses on a mini-game's web backend.
 */
public interface MiniGameHosting {
    View getView();

    void onResume();

    void onPause();

    void dispose();

    // ---- JS evaluation ----------------------------------------------------
    void eval(String js, Function1 callback);

    // ---- Replies and events sent to the engine ----------------------------
    void hostReply(int id, boolean ok, String dataJson);

    /**
     * Unlike hostReply, this carries no request id, so the event is identified by its name alone.
     */
    void dispatchEvent(String name, String dataJson);

    // ---- Host events coming from the engine -------------------------------
    void setOnHostEvent(Function2 handler);

    Function2 getOnHostEvent();

    // ---- First frame --------------------------------------------------------
    Function0 getOnFirstFrame();

    void setOnFirstFrame(Function0 callback);

    // ---- Debug toggles ------------------------------------------------------
    boolean getDebugMode();

    void setDebugMode(boolean debugMode);

    boolean getDebugAllowed();

    void setDebugAllowed(boolean debugAllowed);
}
