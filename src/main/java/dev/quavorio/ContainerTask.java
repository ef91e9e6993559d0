/*
 * Defers one of two actions behind a no-argument invoke. Each constructor fixes mode and fills the
 * shared Object fields, which invoke then casts back.
 */
package dev.quavorio;

import java.io.File;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/** Either starts a navigation check (mode 0) or saves a file to the album (mode 1). */
public final class ContainerTask implements Function0 {
    public final int mode;
    /**
     * In mode 0 this is the URL to check; in mode 1 it is the name passed with the file to the
     * album save.
     */
    public final String name;
    public final Object container;
    public final Object reply;
    public final Object call;

    public ContainerTask(MiniAppContainer container, String name, MiniHostReply reply, MiniHostCall call) {
        this.mode = 0;
        this.container = container;
        this.name = name;
        this.reply = reply;
        this.call = call;
    }

    @Override
    public final Object invoke() {
        switch (mode) {
            case 0: {
                MiniAppContainer target = (MiniAppContainer) this.container;
                final String reqUrl = name;
                final MiniHostReply reply = (MiniHostReply) this.reply;
                final MiniHostCall call = (MiniHostCall) this.call;
                return MiniAppContainer.startNavigateCheck(target, reqUrl, reply, call);
            }
            // Mode 1 reuses the fields: container holds the media APIs, reply holds a Function1 and
            // call holds the File to save.
            default: {
                MiniMediaApis target = (MiniMediaApis) this.container;
                final Function1 reply = (Function1) this.reply;
                final File data = (File) this.call;
                return MiniMediaApis.saveToAlbumAsync(target, reply, data, name);
            }
        }
    }

    /**
     * The parameters are (apis, reply, file, name), with the name last, unlike in the mode 0
     * constructor.
     */
    public ContainerTask(MiniMediaApis container, Function1 reply, File call, String name) {
        this.mode = 1;
        this.container = container;
        this.reply = reply;
        this.call = call;
        this.name = name;
    }
}
