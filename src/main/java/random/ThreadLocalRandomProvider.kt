package random

import ke.a_2
import java.util.Random
import java.util.concurrent.ThreadLocalRandom

class ThreadLocalRandomProvider : a_2() {

    override fun e(): Random {
        return ThreadLocalRandom.current()
    }

    /**
     * Returns from inclusive to until exclusive, and throws if from is not below until.
     */
    override fun d(from: Int, until: Int): Int {
        return ThreadLocalRandom.current().nextInt(from, until)
    }
}
