package com.alrilor.stubs;

/**
 * A card for the reader stand-in: it answers a reset with its ATR and each APDU with response data
 * and a status word, from what it holds. Contact slots and the contactless field hold these.
 */
public abstract class Card {
    /** The answer to reset, in hex. */
    public abstract String atr();

    /** Answers one command APDU (hex) with the response data followed by SW1 SW2 (hex). */
    public abstract String apdu(String command);
}
