// Stand-in for the app store's billing service, which can't be had here: every purchase answers
// unpaid, unless a test's own call has set paid.
package stubs

object Billing {
    /** Set only by a test's own call. */
    var paid = false

    fun purchase(sku: String, onResult: (Boolean) -> Unit) = onResult(paid)
}
