/*
 * Single-method contract: handle receives a MiniHostCall together with the MiniHostReply passed
 * alongside it.
 */
package dev.quavorio;

public interface MiniHostApi {
    void handle(MiniHostCall call, MiniHostReply reply);
}
