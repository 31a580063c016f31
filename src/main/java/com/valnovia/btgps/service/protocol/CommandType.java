/*
 * Maps each command kind to a fixed integer so it can be stored as a protobuf enum field and
 * turned back into a constant when read.
 */
package com.valnovia.btgps.service.protocol;

import com.google.protobuf.Internal;

public enum CommandType
        implements Internal.EnumLite {
    DUMMY(0),
    TEST(1),
    ERROR(2),
    TOAST(3),
    SIMPLE(4),
    ALIVE(5),
    REPORTFR(6),
    IABPOST(7),
    REDEEM(8),
    UCODE(9),
    UCODER(10),
    ;

    @Override
    public final int getNumber() {
        return value;
    }

    /**
     * Reverse of getNumber; any number outside 0 to 10 gives null, e.g. 11 returns null rather
     * than a constant, so callers must handle that case.
     */
    public static CommandType forNumber(int value) {
        switch (value) {
            case 0: return DUMMY;
            case 1: return TEST;
            case 2: return ERROR;
            case 3: return TOAST;
            case 4: return SIMPLE;
            case 5: return ALIVE;
            case 6: return REPORTFR;
            case 7: return IABPOST;
            case 8: return REDEEM;
            case 9: return UCODE;
            case 10: return UCODER;
            default: return null;
        }
    }

    /**
     * Lookup used by the protobuf runtime; it only forwards to forNumber.
     */
    private static final Internal.EnumLiteMap<
            CommandType> internalValueMap =
            new Internal.EnumLiteMap<CommandType>() {
                @Override
                public CommandType findValueByNumber(int number) {
                    return CommandType.forNumber(number);
                }
            };

    private final int value;

    private CommandType(int value) {
        this.value = value;
    }
}
