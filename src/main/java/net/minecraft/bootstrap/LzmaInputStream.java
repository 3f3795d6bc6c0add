/*
 * Decodes one literal or match per decodeNext call into a circular window sized from the header's
 * dictionary size, while read hands out the bytes between readPos and totalPos. Each step chooses
 * its probability arrays from the 12-value state, the low position bits and the four repeat
 * distances. Decoding stops at the end marker or once totalPos reaches the size in the header.
 * When all eight size bytes are 0xFF, the size reads as -1, and then only the end marker ends the
 * stream.
 */
package net.minecraft.bootstrap;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

// Decodes an .lzma ("alone" format) stream through LzmaDecoder: literals, matches and the four repeat distances
class LzmaInputStream extends InputStream
{
    LzmaInputStream(final InputStream input) throws IOException {
        final byte[] header = new byte[13];
        // 225 is 9*5*5, one past the largest valid lc/lp/pb combination.
        if (input.readNBytes(header, 0, 13) < 13 || (header[0] & 255) >= 225) {
            throw new LzmaException("LZMA : Bad header");
        }
        final int properties = header[0] & 255;
        // Example: properties 93 give lc = 93 % 9 = 3, lp = 10 % 5 = 0, pb = 93 / 45 = 2.
        this.lc = properties % 9;
        this.lp = properties / 9 % 5;
        this.pb = properties / 45;
        long size = 0L;
        // Bytes 5 to 12 hold the size in little-endian order, so the loop starts from byte 12 to
        // make it the most significant byte.
        for (int i = 12; i > 4; --i) {
            size = size << 8 | (header[i] & 255);
        }
        this.size = size;
        final int dictionarySize = (header[1] & 255) | (header[2] & 255) << 8 | (header[3] & 255) << 16 | (header[4] & 255) << 24;
        this.window = new byte[Math.max(dictionarySize, 4096)];
        // Each literal context needs 768 probabilities, and there are 2^(lc+lp) contexts; with lc
        // 3 and lp 0 that is 6144.
        this.literals = probabilities(768 << (this.lc + this.lp));
        this.input = input;
        this.decoder = new LzmaDecoder(input);
    }
    
    @Override
    public int read() throws IOException {
        final byte[] one = new byte[1];
        return (this.read(one, 0, 1) < 0) ? -1 : (one[0] & 255);
    }
    
    @Override
    public int read(final byte[] b, final int off, final int len) throws IOException {
        // A decodeNext step that only reads the end marker produces no byte, so the loop checks
        // again until data arrives or the stream ends.
        while (this.readPos == this.totalPos) {
            if (this.endMarker || this.totalPos == this.size) {
                return -1;
            }
            this.decodeNext();
        }
        final int start = (int)(this.readPos % this.window.length);
        // The copy stops at the window's end, so a read may return fewer bytes than are ready; the
        // next call continues from index 0.
        final int n = (int)Math.min(Math.min(len, this.totalPos - this.readPos), this.window.length - start);
        System.arraycopy(this.window, start, b, off, n);
        this.readPos += n;
        return n;
    }
    
    @Override
    public void close() throws IOException {
        this.input.close();
    }
    
    private void decodeNext() throws IOException {
        final int posState = (int)this.totalPos & ((1 << this.pb) - 1);
        // Each state has 16 position slots, so isMatch and isRep0Long have 12 * 16 = 192 entries.
        final int statePos = (this.state << 4) + posState;
        if (this.decoder.decodeBit(this.isMatch, statePos) == 0) {
            final int previous = this.byteAt(0) & 255;
            // Example: lc 3, lp 0 and a previous byte of 0xE5 give context 0xE5 >> 5 = 7, so
            // offset 7 * 768 = 5376.
            final int offset = 768 * ((((int)this.totalPos & ((1 << this.lp) - 1)) << this.lc) + (previous >> (8 - this.lc)));
            // States 7 and above follow a match, so the literal is decoded against the byte at
            // rep0.
            this.put((this.state < 7) ? this.decoder.decodeLiteral(this.literals, offset)
                    : this.decoder.decodeMatchedLiteral(this.literals, offset, this.byteAt(this.rep0)));
            // States 0 to 3 go to 0, 4 to 9 drop by 3, and 10 and 11 drop by 6.
            this.state = (this.state < 4) ? 0 : ((this.state < 10) ? (this.state - 3) : (this.state - 6));
            return;
        }
        int length;
        if (this.decoder.decodeBit(this.isRep, this.state) == 0) {
            this.rep3 = this.rep2;
            this.rep2 = this.rep1;
            this.rep1 = this.rep0;
            length = this.decoder.decodeLength(this.matchLength, 0, posState);
            this.state = (this.state < 7) ? 7 : 10;
            // A distance of -1 is the end marker; it sets endMarker without copying anything.
            this.rep0 = this.decodeDistance(length);
            if (this.rep0 == -1) {
                this.endMarker = true;
                return;
            }
        }
        else {
            if (this.decoder.decodeBit(this.isRepG0, this.state) == 0) {
                // A short rep copies a single byte from rep0 and decodes no length.
                if (this.decoder.decodeBit(this.isRep0Long, statePos) == 0) {
                    this.state = (this.state < 7) ? 9 : 11;
                    this.copy(1);
                    return;
                }
            }
            else {
                // The chosen distance moves to rep0, and the ones before it shift down one place.
                final int distance;
                if (this.decoder.decodeBit(this.isRepG1, this.state) == 0) {
                    distance = this.rep1;
                }
                else {
                    if (this.decoder.decodeBit(this.isRepG2, this.state) == 0) {
                        distance = this.rep2;
                    }
                    else {
                        distance = this.rep3;
                        this.rep3 = this.rep2;
                    }
                    this.rep2 = this.rep1;
                }
                this.rep1 = this.rep0;
                this.rep0 = distance;
            }
            length = this.decoder.decodeLength(this.repLength, 0, posState);
            this.state = (this.state < 7) ? 8 : 11;
        }
        // The smallest match is 2 bytes, so a decoded length of 0 copies 2.
        this.copy(length + 2);
    }
    
    private int decodeDistance(final int length) throws IOException {
        // min(length, 3) picks one of four 64-entry trees, which fills the 256 posSlots entries.
        final int posSlot = this.decoder.bitTreeDecode(this.posSlots, Math.min(length, 3) << 6, 6);
        if (posSlot < 4) {
            return posSlot;
        }
        final int directBits = (posSlot >> 1) - 1;
        // Example: posSlot 9 gives 3 direct bits and base (2|1) << 3 = 24, and its reverse tree
        // starts at 24 - 9 = 15. From slot 14 up, the top bits are read directly and the low 4
        // come from align.
        final int distance = (2 | (posSlot & 1)) << directBits;
        if (posSlot < 14) {
            return distance + this.decoder.bitTreeReverseDecode(this.posDecoders, distance - posSlot, directBits);
        }
        return distance + (this.decoder.decodeDirectBits(directBits - 4) << 4) + this.decoder.bitTreeReverseDecode(this.align, 0, 4);
    }
    
    private void copy(final int length) throws IOException {
        // The distance must point inside the bytes already produced and still in the window. With
        // a known size, a match may not run past it; either fault throws LzmaException.
        if (this.rep0 < 0 || this.rep0 >= Math.min(this.totalPos, this.window.length)
                || (this.size >= 0L && this.totalPos + length > this.size)) {
            throw new LzmaException("LZMA : Data Error");
        }
        for (int i = 0; i < length; ++i) {
            this.put(this.byteAt(this.rep0));
        }
    }
    
    private byte byteAt(final int distance) {
        // Distance 0 is the byte written last; negative indexes wrap to the end of the window.
        final int index = this.pos - distance - 1;
        return this.window[(index < 0) ? (index + this.window.length) : index];
    }
    
    private void put(final byte value) {
        // pos wraps to 0 at the window's end, while totalPos keeps counting every byte ever
        // produced.
        this.window[this.pos++] = value;
        if (this.pos == this.window.length) {
            this.pos = 0;
        }
        ++this.totalPos;
    }
    
    private static int[] probabilities(final int count) {
        final int[] probs = new int[count];
        // Half of BIT_MODEL_TOTAL means each bit starts out as equally likely to be 0 or 1.
        Arrays.fill(probs, LzmaDecoder.BIT_MODEL_TOTAL / 2);
        return probs;
    }
    
    private final InputStream input;
    private final LzmaDecoder decoder;
    private final int lc;
    private final int lp;
    private final int pb;
    private final long size;
    private final byte[] window;
    private final int[] literals;
    private final int[] isMatch = probabilities(192);
    private final int[] isRep = probabilities(12);
    private final int[] isRepG0 = probabilities(12);
    private final int[] isRepG1 = probabilities(12);
    private final int[] isRepG2 = probabilities(12);
    private final int[] isRep0Long = probabilities(192);
    private final int[] posSlots = probabilities(256);
    private final int[] posDecoders = probabilities(115);
    private final int[] align = probabilities(16);
    private final int[] matchLength = probabilities(LzmaDecoder.LEN_PROBS_SIZE);
    private final int[] repLength = probabilities(LzmaDecoder.LEN_PROBS_SIZE);
    private int state;
    private int rep0;
    private int rep1;
    private int rep2;
    private int rep3;
    private int pos;
    private long totalPos;
    private long readPos;
    private boolean endMarker;
}
