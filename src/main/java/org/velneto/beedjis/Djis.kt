package org.velneto.beedjis

import java.math.BigDecimal
import java.util.Locale
import kotlin.math.floor
import kotlin.math.ln

object Djis {
    fun stingynalty(month: String): Double = Stingynalty.SINCE_2024.of(month)

    // Per contribution, the amount created: the log2 of the running total plus one, divided by the
    // month's rule, minus what was already created, floored to six decimals and never negative.
    fun created(contributions: List<Pair<String, BigDecimal>>, rule: Stingynalty = Stingynalty.SINCE_2024): List<String> {
        var totalBytes = 0.0
        var totalD = 0.0
        return contributions.map { (month, contribution) ->
            val bytes = contribution.toDouble()
            // Only the first seven characters of the month select the rule.
            val s = rule.of(month.take(7))
            // Example with a rule of 1: 1023 bytes give log2(1024) = 10. A further 1024 bytes give
            // log2(2048) − 10 = 1.
            val idealCumulative = ln(totalBytes + bytes + 1) / ln(2.0) / s
            // Flooring keeps the running sum at or below the ideal. A drop below what was already
            // created yields 0, not a negative amount.
            val newD = (idealCumulative - totalD).let { if (it > 0) floor(it * 1_000_000) / 1_000_000 else 0.0 }
            totalBytes += bytes
            totalD += newD
            String.format(Locale.ROOT, "%.6f", newD)
        }
    }
}
