package mojo.crypto;

import java.util.Random;

/**
 * A random source started from a given seed.
 */
public final class SeededRandom extends Random {
    public SeededRandom(long seed) {
        super(seed);
    }
}
