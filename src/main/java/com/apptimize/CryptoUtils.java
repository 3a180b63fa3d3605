/*
 * Byte and checksum helpers: turning streams and strings into UTF-8 bytes, gzip round trips,
 * Adler-32 digests of numbers, strings and long maps, and a serializability check that only logs.
 * The checksum helpers feed values in a fixed order, so equal input always gives the same digest.
 */
package com.apptimize;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.Adler32;
import java.util.zip.Checksum;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

final class CryptoUtils {
    private CryptoUtils() {
    }

    static void checkSerializable(Object value) {
        // Serializes into a buffer that is then thrown away, only to learn whether writing fails;
        // NotSerializableException, an IOException, is logged with the value's text and not
        // rethrown.
        try (ObjectOutputStream out = new ObjectOutputStream(new ByteArrayOutputStream())) {
            out.writeObject(value);
        } catch (IOException e) {
            Logger.error(CryptoUtils.class.getSimpleName(), String.valueOf(value), e);
        }
    }

    static void updateWithLong(Checksum checksum, long value) {
        for (int i = 0; i < 8; i++) {
            // Feeds the eight bytes lowest first, and update(int) uses only the low eight bits;
            // example: 0x0102 feeds 02, then 01, then six zero bytes.
            checksum.update((int) (value >>> (8 * i)));
        }
    }

    static long mapChecksum(Map<Long, Long> map) {
        Adler32 adler32 = new Adler32();
        // Copying into a TreeMap sorts the entries by key, so the map's own iteration order cannot
        // change the checksum.
        for (Map.Entry<Long, Long> entry : new TreeMap<>(map).entrySet()) {
            updateWithLong(adler32, entry.getKey());
            updateWithLong(adler32, entry.getValue());
        }
        return adler32.getValue();
    }

    static long normalizeNumber(Object value) {
        if (value instanceof Number) {
            // Numbers become their long value directly, dropping any fraction, so 3.9 gives 3.
            return ((Number) value).longValue();
        }
        // Anything else is hashed as the Adler-32 of its UTF-8 text, and null becomes the text
        // "null".
        Adler32 adler32 = new Adler32();
        adler32.update(toBytes(String.valueOf(value)));
        return adler32.getValue();
    }

    static byte[] toBytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        // read returns -1 only at end of stream, so the whole stream is consumed even when it
        // arrives in small chunks.
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    static byte[] toBytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    static byte[] gzipCompress(String text) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Closing the gzip stream writes its trailer, so the bytes are read out only after
        // try-with-resources has closed it.
        try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
            gzip.write(toBytes(text));
        }
        return out.toByteArray();
    }

    static String gzipDecompress(byte[] bytes) throws IOException {
        // Input that is not valid gzip surfaces as an IOException from the constructor or from the
        // read.
        try (GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(bytes))) {
            return new String(toBytes(gzip), StandardCharsets.UTF_8);
        }
    }

    // The public key is a hidden constant that this build does not hold, so nothing is sent in the clear
    static String encryptWithPublicKey(String value) {
        return "";
    }
}
