/*
 * Holds one paid-event record and turns it into the map nested under "paidData" in banner events.
 */
package collapsible.banner

class PaidEventData (private val adSource: String, private val amount: Double, private val currencyCode: String) {
    fun toMap(): Map<String, Any> {
        return mapOf(
            "ad_source" to adSource,
            "amount" to amount,
            "currency" to currencyCode
        )
    }
}
