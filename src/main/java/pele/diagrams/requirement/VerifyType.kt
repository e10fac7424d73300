/*
 * Declares the four verification method names as shared string constants.
 */
package pele.diagrams.requirement

/** Verification options. */
object VerifyType {
    const val VERIFY_ANALYSIS = "Analysis"
    const val VERIFY_DEMONSTRATION = "Demonstration"
    const val VERIFY_INSPECTION = "Inspection"
    const val VERIFY_TEST = "Test"
}
