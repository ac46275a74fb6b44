package com.alrilor.stubs;

/**
 * The reader stand-in's contact card slots, the contactless field and M1 cards (0300 to 0304, 0400 to 0441): their state, and the commands that answer from it.
 */
public final class CardCommands {
    private final ReaderStandIn reader;

    CardCommands(ReaderStandIn reader) {
        this.reader = reader;
    }
}
