package com.alrilor.stubs;

/**
 * The reader stand-in's flash, buzzer and lights, keys and PIN pad (0500, 0501, 0100, 0101, 0200, 0600 to 0602, C001 to C012): their state, and the commands that answer from it.
 */
public final class PanelCommands {
    private final ReaderStandIn reader;

    PanelCommands(ReaderStandIn reader) {
        this.reader = reader;
    }
}
