package com.dallarex.util;

/**
 * Turns the bytes exchanged with the sensor into hex text, and builds command packets.
 */
public class PacketCodec {

    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Two upper-case hex digits a byte, no separators: {0x05, 0x01} gives "0501".
     */
    public static String bytesToString(byte[] bytes) {
        StringBuilder text = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            text.append(HEX_DIGITS[(b >> 4) & 0x0F]).append(HEX_DIGITS[b & 0x0F]);
        }
        return text.toString();
    }

    /**
     * The command byte followed by the text's bytes: "123456" with 4 gives 04 31 32 33 34 35 36.
     */
    public static byte[] buildPacket(String text, byte command) {
        byte[] data = text.getBytes();
        byte[] packet = new byte[data.length + 1];
        packet[0] = command;
        System.arraycopy(data, 0, packet, 1, data.length);
        return packet;
    }
}
