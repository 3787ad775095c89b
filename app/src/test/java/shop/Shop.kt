package shop

/** A program for the recorder to follow: it keeps pricing a cart until it is stopped. */
object Shop {
    @JvmStatic
    fun main(args: Array<String>) {
        var total = 0L
        while (true) {
            total += price(total.toInt() and 7)
            Thread.sleep(10)
        }
    }

    fun price(n: Int): Int {
        val base = n * 3
        return base + 1
    }
}
