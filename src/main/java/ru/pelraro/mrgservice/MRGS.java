package ru.pelraro.mrgservice;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;
import java.util.zip.CRC32;

/** Helpers: the encoding of the local files, ids and time. */
public final class MRGS {
    private MRGS() {
    }

    /** The bytes masked with the key, after a checksum of the plain data so that decode can check them. */
    public static byte[] encode(byte[] data, byte[] key) {
        ByteBuffer out = ByteBuffer.allocate(4 + data.length);
        out.putInt(checksum(data));
        out.put(mask(data, key));
        return out.array();
    }

    /** The plain bytes, or null when the data is not encode's output for this key. */
    public static byte[] decode(byte[] data, byte[] key) {
        if (data.length < 4) {
            return null;
        }
        ByteBuffer in = ByteBuffer.wrap(data);
        int expected = in.getInt();
        byte[] masked = new byte[data.length - 4];
        in.get(masked);
        byte[] plain = mask(masked, key);
        return checksum(plain) == expected ? plain : null;
    }

    private static byte[] mask(byte[] data, byte[] key) {
        byte[] result = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            result[i] = (byte) (data[i] ^ key[i % key.length]);
        }
        return result;
    }

    private static int checksum(byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(data);
        return (int) crc.getValue();
    }

    /** Lower-case hex MD5 of the UTF-8 text. */
    public static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String generateUniqueId() {
        return UUID.randomUUID().toString();
    }

    /** Seconds since the epoch. */
    public static long timeUnix() {
        return System.currentTimeMillis() / 1000L;
    }
}
