/*
 * Closed set of five possible outcomes, where only Network carries data, a message string; the
 * other four are singletons.
 */
package za.co.drarotec.rfshield.license

sealed class ActivationResult {
    data object Success : ActivationResult()
    data object Invalid : ActivationResult()
    data object Revoked : ActivationResult()
    data object Lapsed  : ActivationResult()
    data class Network(val message: String) : ActivationResult()
}
