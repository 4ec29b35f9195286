package org.velneto.beedjis

import kotlin.math.pow

/**
 * The stingynalty: the format line, then one change per line: a month (yyyy-mm), a value
 * or '-' to carry on from the value before, and a monthly factor. '#' starts a comment.
 *
 *     velneto-stingynalty 1
 *     2024-07 - 1.005
 *     2026-01 2.00 1.03
 */
class Stingynalty(text: String) {
    private class Change(val month: Int, val value: Double?, val factor: Double)

    private val changes: List<Change>

    init {
        // Comments are stripped before the format check, so the format line may carry one.
        val lines = text.lines().map { it.substringBefore('#').trim() }.filter { it.isNotEmpty() }
        if (lines.firstOrNull() != FORMAT) {
            throw IllegalArgumentException("STINGYNALTY: not in the format \"$FORMAT\": a newer beedjis may read it")
        }
        changes = lines.drop(1).map { line ->
            val f = line.split(Regex("\\s+"))
            if (f.size != 3 || !MONTH.matches(f[0])) throw IllegalArgumentException("STINGYNALTY: not a change: $line")
            Change(index(f[0]), f[1].takeIf { it != "-" }?.toDouble(), f[2].toDouble())
        }
        // Months must strictly rise, so a repeated month is rejected; of() relies on this order.
        if (!changes.zipWithNext().all { it.first.month < it.second.month }) {
            throw IllegalArgumentException("STINGYNALTY: the months do not rise")
        }
    }

    /**
     * The value for this month; 1 before the first change.
     *
     * Each change starts from its own value, or from the value before it grown by one more
     * month of its factor, and grows by its factor every month up to the next change.
     */
    fun of(month: String): Double {
        val target = index(month)
        var value = 1.0
        changes.forEachIndexed { i, c ->
            if (c.month > target) return value
            val end = changes.getOrNull(i + 1)?.let { minOf(it.month - 1, target) } ?: target
            // A '-' change takes one more month of its factor, so SINCE_2024 gives 1.005 at
            // 2024-07. A given value starts flat: "2026-01 2.00 1.03" gives 2 × 1.03² ≈ 2.1218 at
            // 2026-03.
            value = c.value?.let { it * c.factor.pow(end - c.month) }
                ?: (value * c.factor.pow(end - c.month + 1))
        }
        return value
    }

    companion object {
        const val FORMAT = "velneto-stingynalty 1"
        private val MONTH = Regex("\\d{4}-(0[1-9]|1[0-2])")
        val SINCE_2024 = Stingynalty("$FORMAT\n2024-07 - 1.005\n")

        /**
         * Counts months from year 0, so 2024-07 is 2024 × 12 + 6 = 24294, and months in order give
         * rising numbers.
         */
        private fun index(month: String) = month.split('-').let { it[0].toInt() * 12 + it[1].toInt() - 1 }
    }
}
