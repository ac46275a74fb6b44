package com.alrilor.stubs;

/**
 * The reader stand-in's magnetic stripe and ID card (0700 to 0707, 0420 to 0422): their state, and the commands that answer from it.
 */
public final class SwipeAndIdCommands {
    private final ReaderStandIn reader;

    SwipeAndIdCommands(ReaderStandIn reader) {
        this.reader = reader;
    }
}
