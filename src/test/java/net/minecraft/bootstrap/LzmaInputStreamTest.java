/*
 * Compresses known data with the external xz tool in .lzma format and checks that LzmaInputStream
 * gives it back both ways: when the stream ends at its end marker, and when the header carries the
 * size. It also checks that a stream cut in half throws LzmaException.
 */
package net.minecraft.bootstrap;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LzmaInputStreamTest
{
    @Test
    void decodesWithEndMarkerAndWithKnownSizeAndRejectsACutStream(@TempDir final Path dir) throws Exception {
        // A fixed seed makes the data, and so the packed stream, the same on every run.
        final Random random = new Random(42);
        final byte[] noise = new byte[70000];
        random.nextBytes(noise);
        final ByteArrayOutputStream data = new ByteArrayOutputStream();
        data.write(noise);
        // Repetitive lines between two copies of the same noise produce matches and repeat
        // distances, while the noise produces literals.
        for (int i = 0; i < 20000; ++i) {
            data.write(String.format("%05d %s%n", random.nextInt(300), (i % 3 == 0) ? "alpha" : "beta gamma").getBytes());
        }
        data.write(noise);
        final byte[] expected = data.toByteArray();
        final Path input = Files.write(dir.resolve("data"), expected);
        final Process xz = new ProcessBuilder("xz", "--format=lzma", "-c").redirectInput(input.toFile()).start();
        final byte[] packed = xz.getInputStream().readAllBytes();
        assertArrayEquals(expected, decode(packed));
        final byte[] sized = packed.clone();
        // Writes the length into header bytes 5 to 12 in little-endian order, the same layout the
        // decoder reads the size from.
        for (int i = 0; i < 8; ++i) {
            sized[5 + i] = (byte)((long)expected.length >>> (8 * i));
        }
        assertArrayEquals(expected, decode(sized));
        assertThrows(LzmaException.class, () -> decode(Arrays.copyOf(packed, packed.length / 2)));
    }
    
    private static byte[] decode(final byte[] packed) throws IOException {
        try (InputStream in = new LzmaInputStream(new ByteArrayInputStream(packed))) {
            // readAllBytes keeps calling read(byte[], int, int) until it returns -1.
            return in.readAllBytes();
        }
    }
}
