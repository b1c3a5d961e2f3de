/*
 * Turns text into a fixed-width CRC32 tag. Hashing UTF-8 bytes gives the same result on any
 * default charset, and the result is zero-padded to eight hex digits.
 */
package com.jalrorel.game.zumzumia;

import java.nio.charset.Charset;
import java.util.zip.CRC32;

/**
 * The checksum of the score request and the SMS texts.
 */
public final class Checksum {
    /** The CRC32 of the text's UTF-8 bytes as eight upper-case hex digits, e.g. "CBF43926" for "123456789". */
    public static String compute(final String text) {
        final CRC32 crc = new CRC32();
        crc.update(text.getBytes(Charset.forName("UTF-8")));
        return String.format("%08X", crc.getValue());
    }
}
