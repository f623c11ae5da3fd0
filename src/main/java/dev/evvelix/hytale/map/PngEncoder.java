/*
 * Writes 8-bit RGBA PNG images: the signature, an IHDR chunk, one IDAT chunk holding the
 * zlib-compressed rows (each with filter type 0), and IEND, each chunk closed by its CRC-32.
 */
package dev.evvelix.hytale.map;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/** Encodes map tiles as PNG. */
public final class PngEncoder {

    private static final byte[] SIGNATURE = { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n' };

    private PngEncoder() {}

    /**
     * PNG bytes of a {@code width × height} image whose pixels are given row by row, packed
     * {@code 0xRRGGBBAA} as {@link MapImageDecoder} packs them.
     */
    public static byte[] encodeRgba(int width, int height, int[] pixels) {
        byte[] rows = new byte[height * (1 + width * 4)];
        int i = 0;
        for (int y = 0; y < height; y++) {
            rows[i++] = 0; // filter type None
            for (int x = 0; x < width; x++) {
                int p = pixels[y * width + x];
                rows[i++] = (byte) (p >>> 24);
                rows[i++] = (byte) (p >>> 16);
                rows[i++] = (byte) (p >>> 8);
                rows[i++] = (byte) p;
            }
        }
        try {
            ByteArrayOutputStream idat = new ByteArrayOutputStream();
            try (DeflaterOutputStream zlib = new DeflaterOutputStream(idat)) {
                zlib.write(rows);
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(png);
            out.write(SIGNATURE);
            // Bit depth 8, colour type 6 (RGBA), default compression, filtering and no interlace.
            chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(width).putInt(height).put((byte) 8).put((byte) 6).array());
            chunk(out, "IDAT", idat.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return png.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e); // in-memory streams do not fail
        }
    }

    private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        out.writeInt(data.length);
        out.write(typeBytes);
        out.write(data);
        out.writeInt((int) crc.getValue());
    }
}
