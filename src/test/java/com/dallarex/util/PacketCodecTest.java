/*
 * Checks PacketCodec.bytesToString; the negative byte 0xAB still gives two upper-case digits.
 */
package com.dallarex.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PacketCodecTest {

    @Test
    public void bytesBecomeUpperCaseHexText() {
        byte[] bytes = {0x05, 0x01, (byte) 0xAB, 0x0F, 0x2C};
        assertEquals("0501AB0F2C", PacketCodec.bytesToString(bytes));
    }
}
