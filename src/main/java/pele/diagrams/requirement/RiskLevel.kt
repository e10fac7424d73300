/*
 * String constants naming the three risk levels for display.
 */
package pele.diagrams.requirement

object RiskLevel {
    const val LOW_RISK = "Low"
    const val MED_RISK = "Medium"
    const val HIGH_RISK = "High"
}
