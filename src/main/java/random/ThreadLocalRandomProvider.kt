/*
 * A kotlin.random.Random that hands its draws to the calling thread's ThreadLocalRandom, so
 * threads sharing one instance draw from their own generators.
 */
package random

import java.util.Random
import kotlin.random.asKotlinRandom
import java.util.concurrent.ThreadLocalRandom

class ThreadLocalRandomProvider : kotlin.random.Random() {

    fun currentThreadRandom(): Random {
        return ThreadLocalRandom.current()
    }

    override fun nextBits(bitCount: Int): Int = currentThreadRandom().asKotlinRandom().nextBits(bitCount)

    override fun nextInt(from: Int, until: Int): Int {
        return ThreadLocalRandom.current().nextInt(from, until)
    }
}
