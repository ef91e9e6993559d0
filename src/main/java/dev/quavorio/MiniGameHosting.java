/*
 * Declares what container code drives on a mini-game web backend: its view and lifecycle,
 * JavaScript evaluation, replies and events sent to the engine, and paired getters and setters for
 * the host-event handler, the first-frame callback and two debug flags.
 */
package dev.quavorio;

import android.view.View;

import t1.a_2;
import t1.l_2;
import t1.p_2;

/**
 * Operations the container code uses on a mini-game's web backend.
 */
public interface MiniGameHosting {
    View getView();

    void onResume();

    void onPause();

    void dispose();

    // ---- JS evaluation ----------------------------------------------------
    void eval(String js, l_2 callback);

    // ---- Replies and events sent to the engine ----------------------------
    void hostReply(int id, boolean ok, String dataJson);

    /**
     * Unlike hostReply, this carries no request id, so the event is identified by its name alone.
     */
    void dispatchEvent(String name, String dataJson);

    // ---- Host events coming from the engine -------------------------------
    void setOnHostEvent(p_2 handler);

    p_2 getOnHostEvent();

    // ---- First frame --------------------------------------------------------
    a_2 getOnFirstFrame();

    void setOnFirstFrame(a_2 callback);

    // ---- Debug toggles ------------------------------------------------------
    boolean getDebugMode();

    void setDebugMode(boolean debugMode);

    boolean getDebugAllowed();

    void setDebugAllowed(boolean debugAllowed);
}
