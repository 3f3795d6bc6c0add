/*
 * Reads compressed bytes through a 16 KB buffer and decodes them with the LZMA range coder. range
 * and code hold the coder state. Each decode step narrows range and then renormalizes, shifting in
 * another byte once the top byte of range is zero. Adaptive probabilities live in int arrays owned
 * by the caller, scaled so that 2048 means certainty. The tree, literal and length helpers are all
 * built on decodeBit, so calls must follow the exact order of the stream.
 */
package net.minecraft.bootstrap;

import java.io.IOException;
import java.io.InputStream;

// Range decoder used to unpack the LZMA-compressed launcher pack
class LzmaDecoder {
   static final int TOP_SHIFT = 24;
   /**
    * TOP_VALUE is 1 << 24, and TOP_MASK selects the top byte; range is renormalized once it drops
    * below 2^24.
    */
   static final int TOP_VALUE = 16777216;
   static final int TOP_MASK = -16777216;
   static final int BIT_MODEL_BITS = 11;
   static final int BIT_MODEL_TOTAL = 2048;
   /**
    * After each bit, a probability moves 1/32 of the way toward the observed value.
    */
   static final int MOVE_BITS = 5;
   InputStream input;
   /**
    * range and code are treated as unsigned 32-bit values throughout.
    */
   int range;
   int code;
   byte[] buffer = new byte[16384];
   int bufferFill;
   int bufferPos;
   static final int POS_STATES_BITS_MAX = 4;
   static final int POS_STATES_MAX = 16;
   static final int LEN_LOW_BITS = 3;
   static final int LEN_LOW_SYMBOLS = 8;
   static final int LEN_MID_BITS = 3;
   static final int LEN_MID_SYMBOLS = 8;
   static final int LEN_HIGH_BITS = 8;
   static final int LEN_HIGH_SYMBOLS = 256;
   static final int LEN_CHOICE = 0;
   static final int LEN_CHOICE_2 = 1;
   static final int LEN_LOW = 2;
   /**
    * Layout of one length block: choice bits at 0 and 1, sixteen 8-slot low trees from 2, sixteen
    * mid trees from 130 (2 + 16*8), and one 256-slot high tree from 258 (130 + 128), for 514 slots
    * in total (258 + 256).
    */
   static final int LEN_MID = 130;
   static final int LEN_HIGH = 258;
   static final int LEN_PROBS_SIZE = 514;

   LzmaDecoder(InputStream input) throws IOException {
      this.input = input;
      this.code = 0;
      // -1 is 0xFFFFFFFF, the full interval.
      this.range = -1;

      // Five bytes are shifted in, and the first one falls off the top of the 32-bit code.
      for(int i = 0; i < 5; ++i) {
         this.code = this.code << 8 | this.readByte();
      }

   }

   /**
    * Refills the buffer when it is used up. An end of stream or an empty read raises
    * LzmaException, and the byte is returned unsigned, from 0 to 255.
    */
   int readByte() throws IOException {
      if(this.bufferFill == this.bufferPos) {
         this.bufferFill = this.input.read(this.buffer);
         this.bufferPos = 0;
         if(this.bufferFill < 1) {
            throw new LzmaException("LZMA : Data Error");
         }
      }

      return this.buffer[this.bufferPos++] & 255;
   }

   /**
    * Decodes count equally likely bits, most significant first, halving range for each one without
    * touching any probability.
    */
   int decodeDirectBits(int count) throws IOException {
      int result = 0;

      for(int i = count; i > 0; --i) {
         this.range >>>= 1;
         // borrow is 1 when code is below range, in which case range is not subtracted
         int borrow = this.code - this.range >>> 31;
         // borrow - 1 is all ones when borrow is 0 and zero when it is 1, so range is subtracted
         // only when code >= range.
         this.code -= this.range & borrow - 1;
         result = result << 1 | 1 - borrow;
         if(this.range < TOP_VALUE) {
            this.code = this.code << 8 | this.readByte();
            this.range <<= 8;
         }
      }

      return result;
   }

   int decodeBit(int[] probs, int index) throws IOException {
      // For example, range 2^28 and p = 1024 give bound = 2^17 * 1024 = 2^27, which is half the
      // interval.
      int bound = (this.range >>> BIT_MODEL_BITS) * probs[index];
      // Both values are widened to long with a mask so that the comparison is unsigned.
      if((this.code & 4294967295L) < (bound & 4294967295L)) {
         this.range = bound;
         // A 0 was decoded, so p rises toward 2048; for example, 1024 becomes 1024 + 32 = 1056.
         probs[index] += BIT_MODEL_TOTAL - probs[index] >>> MOVE_BITS;
         if((this.range & TOP_MASK) == 0) {
            this.code = this.code << 8 | this.readByte();
            this.range <<= 8;
         }

         return 0;
      } else {
         this.range -= bound;
         this.code -= bound;
         // A 1 was decoded, so p falls; for example, 1024 becomes 992.
         probs[index] -= probs[index] >>> MOVE_BITS;
         if((this.range & TOP_MASK) == 0) {
            this.code = this.code << 8 | this.readByte();
            this.range <<= 8;
         }

         return 1;
      }
   }

   /**
    * symbol starts at 1, the root of the tree, and each bit picks a child slot at offset + symbol.
    * After numBits bits, subtracting 2^numBits leaves the value; for example, with 3 bits 1,0,1
    * the symbol goes 3, 6, 13, and 13 - 8 = 5.
    */
   int bitTreeDecode(int[] probs, int offset, int numBits) throws IOException {
      int symbol = 1;

      for(int i = numBits; i > 0; --i) {
         symbol = symbol + symbol + this.decodeBit(probs, offset + symbol);
      }

      return symbol - (1 << numBits);
   }

   /**
    * This is the same tree walk, but bit i lands at position i, least significant first, so bits
    * 1,1,0 give 3 where bitTreeDecode would give 6.
    */
   int bitTreeReverseDecode(int[] probs, int offset, int numBits) throws IOException {
      int symbol = 1;
      int result = 0;

      for(int i = 0; i < numBits; ++i) {
         int bit = this.decodeBit(probs, offset + symbol);
         symbol = symbol + symbol + bit;
         result |= bit << i;
      }

      return result;
   }

   byte decodeLiteral(int[] probs, int offset) throws IOException {
      int symbol = 1;

      // Decodes 8 bits; symbol ends between 256 and 511, and the cast keeps the low byte.
      do {
         symbol = symbol + symbol | this.decodeBit(probs, offset + symbol);
      } while(symbol < 256);

      return (byte)symbol;
   }

   /**
    * Reads matchByte from the most significant bit down. While the decoded bits agree with it,
    * probabilities come from the 256-slot block at (1 + matchBit) << 8. At the first bit that
    * differs, the rest is decoded like a plain literal.
    */
   byte decodeMatchedLiteral(int[] probs, int offset, byte matchByte) throws IOException {
      int symbol = 1;

      int bit;
      do {
         int matchBit = matchByte >> 7 & 1;
         matchByte = (byte)(matchByte << 1);
         bit = this.decodeBit(probs, offset + (1 + matchBit << 8) + symbol);
         symbol = symbol << 1 | bit;
         if(matchBit != bit) {
            while(symbol < 256) {
               symbol = symbol + symbol | this.decodeBit(probs, offset + symbol);
            }
            break;
         }
      } while(symbol < 256);

      return (byte)symbol;
   }

   /**
    * A first choice bit of 0 gives 0 to 7 from the low tree for posState. Otherwise a second
    * choice bit of 0 gives 8 to 15 from the mid tree, and 1 gives 16 to 271 from the high tree.
    * posState must be below 16 to stay inside the 514 slots.
    */
   int decodeLength(int[] probs, int offset, int posState) throws IOException {
      return this.decodeBit(probs, offset + LEN_CHOICE) == 0?this.bitTreeDecode(probs, offset + LEN_LOW + (posState << LEN_LOW_BITS), LEN_LOW_BITS):(this.decodeBit(probs, offset + LEN_CHOICE_2) == 0?LEN_LOW_SYMBOLS + this.bitTreeDecode(probs, offset + LEN_MID + (posState << LEN_MID_BITS), LEN_MID_BITS):16 + this.bitTreeDecode(probs, offset + LEN_HIGH, LEN_HIGH_BITS));
   }
}
