/*
 * Checks billing under Robolectric with a test store client: loading product details, purchases
 * reaching the page, acknowledgement, failure reports and reconnection. Each test clears the
 * billing manager first. It also points both API domains at a port with no listener, so page
 * startup never reaches a server.
 */
package com.elnodex.android

import android.os.Looper

import app.googlepay.GooglePayManager
import app.googlepay.StandInBillingClient

import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClient.SkuType
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class BillingTest {
    private lateinit var store: StandInBillingClient
    private val manager get() = GooglePayManager.getInstance()

    @Before
    fun setUp() {
        val url = deadUrl()
        pointApiAt(url, url)
        // Built after pointApiAt has cleared the manager, so the store reports to this test's
        // fresh listener. It lists one in-app product and two subscriptions.
        store = StandInBillingClient(manager.listener)
        store.list("elnodex.30", SkuType.INAPP)
        store.list("auto.elnodex.30", SkuType.SUBS)
        store.list("auto.elnodex.90", SkuType.SUBS)
    }

    // MainActivity's own init connects to the store put in
    private fun launchWithStore(): MainActivity {
        // Set before launch, so the activity's startup connects this store instead of the
        // library's own client.
        manager.billingClient = store
        return launch().also { idle() }
    }

    @Test
    fun connectingLoadsDetailsByType() {
        launchWithStore()
        assertEquals(setOf("elnodex.30"), manager.inAppDetails.keys)
        assertEquals(setOf("auto.elnodex.30", "auto.elnodex.90"), manager.subsDetails.keys)
    }

    @Test
    fun ownedSubscriptionReachesThePageAndIsAcknowledgedOnce() {
        store.own("auto.elnodex.30")
        val activity = launchWithStore()
        // Advances the paused main looper's clock by 1.5 s, so work posted with a delay up to that
        // long also runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        assertTrue(page(activity)!!.startsWith("javascript:s2c.onPurchased("))
        assertTrue(page(activity)!!.contains("signature.auto.elnodex.30"))
        assertEquals(listOf("token.auto.elnodex.30"), store.acknowledged)
    }

    @Test
    fun buyIsUnpaidUntilTheTestPays() {
        val activity = launchWithStore()
        bridge(activity).pay("elnodex.30")
        // Before payNext the flow is expected to come back unpaid, which the page sees as
        // onPayFailed.
        assertEquals("javascript:s2c.onPayFailed()", page(activity))

        store.payNext("elnodex.30")
        bridge(activity).pay("elnodex.30")
        assertTrue(page(activity)!!.startsWith("javascript:s2c.onPurchased("))
        // The store counts one flow per pay call, the unpaid one included. Only the paid purchase
        // is acknowledged.
        assertEquals(2, store.flows)
        assertEquals(listOf("token.elnodex.30"), store.acknowledged)
    }

    @Test
    fun subscriptionWhileAnotherIsOwnedLaunchesReplacingFlow() {
        store.own("auto.elnodex.30")
        launchWithStore()
        assertTrue(manager.startPurchase(mapOf("ProductId" to "auto.elnodex.90")))
        assertEquals(1, store.flows)
    }

    @Test
    fun unlistedProductLaunchesNothing() {
        launchWithStore()
        assertFalse(manager.startPurchase(mapOf("ProductId" to "elnodex.unknown")))
        assertEquals(0, store.flows)
    }

    @Test
    fun pendingPurchaseFailsAndUnsignedPurchaseErrs() {
        val activity = launchWithStore()
        val ok = BillingResult.newBuilder().setResponseCode(BillingResponseCode.OK).build()
        // A purchase in the pending state (purchaseState 4) must reach the page as onPayFailed.
        val pending = Purchase("{\"productId\":\"elnodex.30\",\"purchaseToken\":\"t\",\"purchaseState\":4}", "s")
        manager.listener.onPurchasesUpdated(ok, listOf(pending))
        assertEquals("javascript:s2c.onPayFailed()", page(activity))
        // Built by reflection so that a null signature can be passed.
        val unsigned = Purchase::class.java.getConstructor(String::class.java, String::class.java)
            .newInstance("{\"productId\":\"elnodex.30\",\"purchaseToken\":\"t\",\"purchaseState\":0}", null)
        manager.listener.onPurchasesUpdated(ok, listOf(unsigned))
        assertEquals("javascript:s2c.onPayError()", page(activity))
    }

    @Test
    fun lostConnectionReconnectsWithinItsRetryBudget() {
        launchWithStore()
        store.endConnection()
        // Tests the edge of the retry budget: at a count of 11 the disconnect handler gives up,
        // and at 10 it reconnects.
        manager.listener.retryCount = 11
        manager.listener.onBillingServiceDisconnected()
        assertFalse(manager.listener.connected || store.isReady)

        manager.listener.retryCount = 10
        manager.listener.onBillingServiceDisconnected()
        assertTrue(manager.listener.connected && store.isReady)
    }

    @Test
    fun realClientReportsBillingUnavailable() {
        // Without the test store, the library's own client finds no billing service here. It stays
        // unconnected, and no purchase can start.
        launch()
        idle()
        assertFalse(manager.listener.connected)
        assertFalse(manager.startPurchase(mapOf("ProductId" to "elnodex.30")))
    }
}
