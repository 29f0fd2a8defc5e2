/**
 * ISAAC pseudo-random number generator with 256-word internal state.
 *
 * Generates a buffer of 256 pseudo-random 32-bit words per cycle. Seeded via
 * setSeed, the generator hands out one word per nextInt call, refilling the
 * buffer when exhausted.
 */
public final class IsaacRandom {
    /**
     * Count of words in results still unread; nextInt decrements it before reading, so a value of
     * 256 makes the next call return results[255].
     */
    private int      outputIndex;
    /**
     * Output buffer refilled by generate; setSeed also uses it to pass the seed words into
     * mixState, before generate overwrites them.
     */
    private int[]    results;
    /**
     * Internal 256-word state; indexes computed from stored words are masked with 255, so they
     * stay in range whatever the values.
     */
    private int[]    memory = new int[256];
    /**
     * These three words carry over from one buffer to the next, and setSeed does not clear them,
     * so output after reseeding also depends on how many buffers were generated before.
     */
    private int      accumulator;
    /**
     * Holds the last result written, which is folded into the next memory word.
     */
    private int      countSum;
    private int      callCount;

    /**
     * Without a seed the state comes only from the fixed mixing constant, so every instance built
     * this way yields the same sequence until setSeed is called.
     */
    public IsaacRandom() {
        results     = new int[256];
        mixState(false);
    }


    
    /**
     * Multiplication binds tighter than xor: with seed 5, results[3] = 15 ^ 5 = 10, and results[0]
     * is the seed itself; seed * i wraps silently on overflow.
     */
    public final void setSeed(int seed) {
        for (int i = 0; i < 256; i++) {
            results[i] = seed * i ^ seed;
        }
        mixState(true);
    }

    
    /**
     * Refills all 256 results in one pass and rewrites every memory word on the way; all
     * arithmetic wraps modulo 2^32 through int overflow.
     */
    private void generate() {
        callCount += 1;
        countSum    += callCount;

        // mi walks memory 0..255 across both loops while bi starts half the array ahead, so each
        // word is paired with the one 128 places away; each loop runs 32 times, four words per
        // pass.
        int mi = 0;
        int bi = 128;

        // First half: paired with memory[128..255]
        while (mi < 128) {
            // The four steps shift the accumulator left 13, right 6, left 2 and right 16 in turn;
            // the new memory word is looked up through bits 2..9 of the old word, and the result
            // through bits 10..17 of the new one.
            int mem = memory[mi];
            accumulator ^= accumulator << 13;
            accumulator += memory[bi++];
            memory[mi] = memory[mem >> 2 & 255] + accumulator + countSum;
            countSum      = memory[memory[mi] >> 10 & 255] + mem;
            results[mi++]  = countSum;

            mem = memory[mi];
            accumulator ^= accumulator >>> 6;
            accumulator += memory[bi++];
            memory[mi] = memory[mem >> 2 & 255] + accumulator + countSum;
            countSum      = memory[memory[mi] >> 10 & 255] + mem;
            results[mi++]  = countSum;

            mem = memory[mi];
            accumulator ^= accumulator << 2;
            accumulator += memory[bi++];
            memory[mi] = memory[mem >> 2 & 255] + accumulator + countSum;
            countSum      = memory[memory[mi] >> 10 & 255] + mem;
            results[mi++]  = countSum;

            mem = memory[mi];
            accumulator ^= accumulator >>> 16;
            accumulator += memory[bi++];
            memory[mi] = memory[mem >> 2 & 255] + accumulator + countSum;
            countSum      = memory[memory[mi] >> 10 & 255] + mem;
            results[mi++]  = countSum;
        }

        // Second half: paired with memory[0..127]
        bi = 0;
        // bi restarts at 0, so the second half is paired with the first half as it was rewritten
        // by the loop above.
        while (bi < 128) {
            int mem = memory[mi];
            accumulator ^= accumulator << 13;
            accumulator += memory[bi++];
            memory[mi] = memory[mem >> 2 & 255] + accumulator + countSum;
            countSum      = memory[memory[mi] >> 10 & 255] + mem;
            results[mi++]  = countSum;

            mem = memory[mi];
            accumulator ^= accumulator >>> 6;
            accumulator += memory[bi++];
            memory[mi] = memory[mem >> 2 & 255] + accumulator + countSum;
            countSum      = memory[memory[mi] >> 10 & 255] + mem;
            results[mi++]  = countSum;

            mem = memory[mi];
            accumulator ^= accumulator << 2;
            accumulator += memory[bi++];
            memory[mi] = memory[mem >> 2 & 255] + accumulator + countSum;
            countSum      = memory[memory[mi] >> 10 & 255] + mem;
            results[mi++]  = countSum;

            mem = memory[mi];
            accumulator ^= accumulator >>> 16;
            accumulator += memory[bi++];
            memory[mi] = memory[mem >> 2 & 255] + accumulator + countSum;
            countSum      = memory[memory[mi] >> 10 & 255] + mem;
            results[mi++]  = countSum;
        }
    }

    /**
     * The eight lanes a to h all start from the same constant and are stirred by one shared
     * shift-and-add round; useSeed decides whether the words in results are added in.
     */
    private void mixState(boolean useSeed) {
        int golden = 0x9e3779b9;
        int a = golden;
        int b = golden;
        int c = golden;
        int d = golden;
        int e = golden;
        int f = golden;
        int g = golden;
        int h = golden;

        // Initial mixing rounds
        for (int i = 0; i < 4; i++) {
            // Four warm-up rounds make the identical lanes differ before any memory is written.
            a ^= b << 11;
            d += a;
            b += c;
            b ^= c >>> 2;
            e += b;
            c += d;
            c ^= d << 8;
            f += c;
            d += e;
            d ^= e >>> 16;
            g += d;
            e += f;
            e ^= f << 10;
            h += e;
            f += g;
            f ^= g >>> 4;
            a += f;
            g += h;
            g ^= h << 8;
            b += g;
            h += a;
            h ^= a >>> 9;
            c += h;
            a += b;
        }

        // Mix seed and fill memory
        for (int i = 0; i < 256; i += 8) {
            // Each block of eight seed words is added before the round, and the lanes after that
            // round become the matching eight memory words.
            if (useSeed) {
                a += results[i];
                b += results[i + 1];
                c += results[i + 2];
                d += results[i + 3];
                e += results[i + 4];
                f += results[i + 5];
                g += results[i + 6];
                h += results[i + 7];
            }
            a ^= b << 11;
            d += a;
            b += c;
            b ^= c >>> 2;
            e += b;
            c += d;
            c ^= d << 8;
            f += c;
            d += e;
            d ^= e >>> 16;
            g += d;
            e += f;
            e ^= f << 10;
            h += e;
            f += g;
            f ^= g >>> 4;
            a += f;
            g += h;
            g ^= h << 8;
            b += g;
            h += a;
            h ^= a >>> 9;
            c += h;
            a += b;
            memory[i] = a;
            memory[i + 1] = b;
            memory[i + 2] = c;
            memory[i + 3] = d;
            memory[i + 4] = e;
            memory[i + 5] = f;
            memory[i + 6] = g;
            memory[i + 7] = h;
        }

        // Second pass folding memory back
        if (useSeed) {
            // The lanes now carry every seed word from the first pass, so this sweep makes even
            // memory[0..7] depend on all 256 seed words, not just the first eight.
            for (int i = 0; i < 256; i += 8) {
                a += memory[i];
                b += memory[i + 1];
                c += memory[i + 2];
                d += memory[i + 3];
                e += memory[i + 4];
                f += memory[i + 5];
                g += memory[i + 6];
                h += memory[i + 7];
                a ^= b << 11;
                d += a;
                b += c;
                b ^= c >>> 2;
                e += b;
                c += d;
                c ^= d << 8;
                f += c;
                d += e;
                d ^= e >>> 16;
                g += d;
                e += f;
                e ^= f << 10;
                h += e;
                f += g;
                f ^= g >>> 4;
                a += f;
                g += h;
                g ^= h << 8;
                b += g;
                h += a;
                h ^= a >>> 9;
                c += h;
                a += b;
                memory[i] = a;
                memory[i + 1] = b;
                memory[i + 2] = c;
                memory[i + 3] = d;
                memory[i + 4] = e;
                memory[i + 5] = f;
                memory[i + 6] = g;
                memory[i + 7] = h;
            }
        }

        generate();
        outputIndex = 256;
    }

    
    public final int nextInt() {
        // When outputIndex was 0 it drops to -1, the buffer is refilled and the index reset to
        // 255, so this call returns results[255]; each buffer thus yields exactly 256 words.
        if (0 == outputIndex--) {
            generate();
            outputIndex = 255;
        }
        return results[outputIndex];
    }
}
