package com.alrilor.stubs;

import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The reader stand-in's contact card slots, the contactless field and M1 cards (0300 to 0304, 0400 to 0441): their state, and the commands that answer from it.
 * <p>
 * Contact: the first data byte of 0300, 0301, 0303 and 0304 picks the slot; an empty slot answers
 * {@link #EMPTY_SLOT}; a card powered down by 0303 takes no APDU until 0301 resets it.
 * <p>
 * Contactless (ISO 14443 type A): 0401 ("26" finds idle cards, "52" halted ones too) or 0402 finds
 * the card; 0410 resets the CPU card and answers its ATS; 0443 does both and answers SAK, UID
 * length, UID and ATS; 0411 and 0436 carry APDUs to the reset card; 040C and 0437 halt the cards,
 * 0400 and 040D turn the field off and on. M1: 0401 then 0403 or 0430 selects the card; 0404, 0440
 * or 0441 opens one sector with key A ("60") or B ("61"); blocks and wallets of that sector then
 * read and write. No card in the field answers {@link #NO_RF_CARD}; any other refusal, such as a
 * wrong key, a block outside the open sector or a request it can't read, answers
 * {@link ReaderStandIn#ERROR}.
 */
public final class CardCommands {
    public static final String EMPTY_SLOT = "0302";
    public static final String NO_RF_CARD = "0402";
    /** The select acknowledge of a CPU (ISO 14443-4) card, the card-type byte of 0443. */
    private static final String CPU_SAK = "20";

    private enum State { IDLE, READY, SELECTED, ACTIVE, HALT }

    /** Contact cards by slot: "00", "02", ... */
    public final Map<String, Card> slots = new HashMap<>();
    /** The contactless CPU card in the field; null: none. */
    public Card rfCard;
    /** The UID of {@link #rfCard}. */
    public String rfUid = "A1B2C3D4";
    /** The M1 card in the field; null: none. */
    public M1Card m1Card;
    /** The key the reader holds for 0441, which sends none. */
    public String loadedKey = "FFFFFFFFFFFF";
    /** 0440 takes the key enciphered: the key XOR this mask. */
    public String keyMask = "5A5A5A5A5A5A";

    private final ReaderStandIn reader;
    private final Set<Card> poweredDown = Collections.newSetFromMap(new IdentityHashMap<>());
    private State cpu = State.IDLE;
    private State m1 = State.IDLE;
    private int openSector = -1;

    CardCommands(ReaderStandIn reader) {
        this.reader = reader;
        on("0300", data -> slot(data) == null ? EMPTY_SLOT : ReaderStandIn.OK);
        on("0301", data -> {
            Card card = slot(data);
            if (card == null) {
                return EMPTY_SLOT;
            }
            poweredDown.remove(card);
            return ReaderStandIn.OK + card.atr();
        });
        on("0303", data -> {
            Card card = slot(data);
            if (card == null) {
                return EMPTY_SLOT;
            }
            poweredDown.add(card);
            return ReaderStandIn.OK;
        });
        on("0304", data -> {
            Card card = slot(data);
            String apdu = data.substring(2);
            if (card == null) {
                return EMPTY_SLOT;
            }
            return poweredDown.contains(card) || apdu.length() < 8 ? ReaderStandIn.ERROR
                    : ReaderStandIn.OK + card.apdu(apdu);
        });

        on("0400", data -> fieldOff());
        on("040D", data -> fieldOff());
        on("0401", data -> {
            if (!data.equals("26") && !data.equals("52")) {
                return ReaderStandIn.ERROR;
            }
            boolean all = data.equals("52");
            String uid = null;
            if (m1Card != null && (m1 != State.HALT || all)) {
                m1 = State.READY;
                openSector = -1;
                uid = m1Card.uid;
            }
            if (rfCard != null && (cpu != State.HALT || all)) {
                cpu = State.READY;
                uid = rfUid;
            }
            return uid == null ? NO_RF_CARD : ReaderStandIn.OK + uid;
        });
        on("0402", data -> {
            if (!isLevel(data)) {
                return ReaderStandIn.ERROR;
            }
            if (rfCard == null) {
                return NO_RF_CARD;
            }
            cpu = State.SELECTED;
            return ReaderStandIn.OK + rfUid;
        });
        on("0410", data -> {
            if (rfCard == null) {
                return NO_RF_CARD;
            }
            if (cpu == State.IDLE || cpu == State.HALT) {
                return ReaderStandIn.ERROR;
            }
            cpu = State.ACTIVE;
            return ReaderStandIn.OK + rfCard.atr();
        });
        on("0443", data -> {
            if (rfCard == null) {
                return NO_RF_CARD;
            }
            cpu = State.ACTIVE;
            return ReaderStandIn.OK + CPU_SAK + String.format("%02X", rfUid.length() / 2) + rfUid + rfCard.atr();
        });
        on("0411", data -> rfApdu(data));
        on("0436", data -> data.startsWith("0A01") ? rfApdu(data.substring(4)) : ReaderStandIn.ERROR);
        on("040C", data -> data.matches("[0-9A-F]{4}") ? halt() : ReaderStandIn.ERROR);
        on("0437", data -> halt());

        on("0403", data -> isLevel(data) ? select(m1Card == null ? null : m1Card.uid) : ReaderStandIn.ERROR);
        on("0430", data -> data.length() > 2 && isLevel(data.substring(data.length() - 2))
                ? select(data.substring(0, data.length() - 2)) : ReaderStandIn.ERROR);
        on("0404", data -> data.length() == 16 ? authenticate(data, data.substring(4)) : ReaderStandIn.ERROR);
        on("0440", data -> {
            if (data.length() != 16) {
                return ReaderStandIn.ERROR;
            }
            long key = Long.parseLong(data.substring(4), 16) ^ Long.parseLong(keyMask, 16);
            return authenticate(data, String.format("%012X", key));
        });
        on("0441", data -> data.length() == 4 ? authenticate(data, loadedKey) : ReaderStandIn.ERROR);
        on("0405", data -> {
            String refused = refuse(data, 2);
            return refused != null ? refused : ReaderStandIn.OK + m1Card.read(block(data));
        });
        on("0406", data -> {
            String refused = refuse(data, 34);
            return refused != null ? refused
                    : m1Card.write(block(data), data.substring(2)) ? ReaderStandIn.OK : ReaderStandIn.ERROR;
        });
        on("0407", data -> {
            String refused = refuse(data, 10);
            return refused != null ? refused
                    : m1Card.initValue(block(data), amount(data)) ? ReaderStandIn.OK : ReaderStandIn.ERROR;
        });
        on("0408", data -> {
            String refused = refuse(data, 2);
            Integer value = refused != null ? null : m1Card.value(block(data));
            return refused != null ? refused
                    : value == null ? ReaderStandIn.ERROR : ReaderStandIn.OK + String.format("%08X", value);
        });
        on("0409", data -> addToValue(data, 1));
        on("040A", data -> addToValue(data, -1));
        on("040B", data -> {
            String refused = refuse(data, 4);
            int target = Integer.parseInt(data.substring(2), 16);
            if (refused == null && target / 4 != openSector) {
                refused = ReaderStandIn.ERROR;
            }
            Integer value = refused != null ? null : m1Card.value(block(data));
            return refused != null ? refused
                    : value != null && m1Card.initValue(target, value) ? ReaderStandIn.OK : ReaderStandIn.ERROR;
        });
    }

    /** Registers a command whose request, when it can't be read, gets an error status. */
    private void on(String command, ReaderStandIn.Command handler) {
        reader.on(command, data -> {
            try {
                return handler.answer(data);
            } catch (RuntimeException unreadable) {
                return ReaderStandIn.ERROR;
            }
        });
    }

    private Card slot(String data) {
        return slots.get(data.substring(0, 2));
    }

    private static boolean isLevel(String level) {
        return level.equals("93") || level.equals("95") || level.equals("97");
    }

    private String fieldOff() {
        cpu = State.IDLE;
        m1 = State.IDLE;
        openSector = -1;
        return ReaderStandIn.OK;
    }

    private String halt() {
        if (rfCard == null && m1Card == null) {
            return NO_RF_CARD;
        }
        if (cpu != State.IDLE) {
            cpu = State.HALT;
        }
        if (m1 != State.IDLE) {
            m1 = State.HALT;
        }
        openSector = -1;
        return ReaderStandIn.OK;
    }

    /** An APDU after its two-byte length, sent to the reset CPU card. */
    private String rfApdu(String data) {
        if (rfCard == null) {
            return NO_RF_CARD;
        }
        String apdu = data.substring(4);
        if (cpu != State.ACTIVE || apdu.length() < 8 || Integer.parseInt(data.substring(0, 4), 16) * 2 != apdu.length()) {
            return ReaderStandIn.ERROR;
        }
        return ReaderStandIn.OK + rfCard.apdu(apdu);
    }

    private String select(String uid) {
        if (m1Card == null || !m1Card.uid.equals(uid)) {
            return NO_RF_CARD;
        }
        if (m1 != State.READY && m1 != State.SELECTED) {
            return ReaderStandIn.ERROR;
        }
        m1 = State.SELECTED;
        openSector = -1;
        return ReaderStandIn.OK + M1Card.SAK;
    }

    /** Key type, block and the key: opens the block's sector, or closes every sector. */
    private String authenticate(String data, String key) {
        if (m1Card == null) {
            return NO_RF_CARD;
        }
        int block = Integer.parseInt(data.substring(2, 4), 16);
        if (m1 != State.SELECTED || block >= M1Card.BLOCKS) {
            return ReaderStandIn.ERROR;
        }
        openSector = m1Card.keyMatches(block / 4, data.substring(0, 2), key) ? block / 4 : -1;
        return openSector >= 0 ? ReaderStandIn.OK : ReaderStandIn.ERROR;
    }

    /** Why a block command (block first, then length - 2 hex digits) is refused; null: it isn't. */
    private String refuse(String data, int length) {
        if (m1Card == null) {
            return NO_RF_CARD;
        }
        return data.length() != length || m1 != State.SELECTED || block(data) / 4 != openSector
                ? ReaderStandIn.ERROR : null;
    }

    private static int block(String data) {
        return Integer.parseInt(data.substring(0, 2), 16);
    }

    private static int amount(String data) {
        return (int) Long.parseLong(data.substring(2), 16);
    }

    private String addToValue(String data, int sign) {
        String refused = refuse(data, 10);
        Integer value = refused != null ? null : m1Card.value(block(data));
        return refused != null ? refused
                : value != null && m1Card.initValue(block(data), value + sign * amount(data))
                ? ReaderStandIn.OK : ReaderStandIn.ERROR;
    }
}
