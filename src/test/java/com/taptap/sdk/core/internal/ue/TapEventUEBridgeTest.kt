package com.taptap.sdk.core.internal.ue

import com.taptap.sdk.core.TapTapEvent
import com.taptap.sdk.kit.internal.enginebridge.EngineBridgeCallbackProxy
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.CollectionServerStub
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * Calls the bridge as the engine does and reads the records that the collection stand-in receives.
 */
@RunWith(RobolectricTestRunner::class)
class TapEventUEBridgeTest {
    /**
     * Answers are compared as exact strings, so key order and spacing in the bridge's reply must
     * match this text.
     */
    private val ok = """{"success":true}"""
    private val records = LinkedBlockingQueue<String>()
    private val server = CollectionServerStub { records.add(it) }

    @Before
    fun setUp() {
        System.setProperty(TapTapEvent.SERVER_URL_PROPERTY, server.start().url)
        // With no provider, records carry dynamic properties only in tests that set one.
        EngineBridgeCallbackProxy.dynamicPropertiesProvider = null
        TapEventUEBridge.clearUser()
        TapEventUEBridge.clearAllCommonProperties()
    }

    @After
    fun tearDown() = server.stop()

    /**
     * Waits up to five seconds; if nothing arrives, poll returns null and !! fails the test.
     */
    private fun record() = JSONObject(records.poll(5, TimeUnit.SECONDS)!!)

    private fun props() = record().getJSONObject("properties")

    /**
     * Builds the failure answer by plain interpolation, so the messages passed here must not
     * contain quotes or backslashes.
     */
    private fun error(message: String) = """{"success":false,"message":"$message"}"""

    /**
     * A quiet 200 ms is taken to mean nothing was sent; a record that arrived later would be
     * picked up by the next record() call in the same test.
     */
    private fun assertNoRecord() = assertNull(records.poll(200, TimeUnit.MILLISECONDS))

    @Test
    fun setUserIdSendsLoginRecord() {
        assertEquals(ok, TapEventUEBridge.setUserID("u1"))
        // Reading the first login record here makes the next record() return the u2 login.
        assertEquals("u1", record().getString("user_id"))
        assertEquals(ok, TapEventUEBridge.setUserID("u2", """{"level":3}"""))
        val login = record()
        assertEquals("#user_login", login.getString("name"))
        assertEquals("u2", login.getString("user_id"))
        assertEquals(3, login.getJSONObject("properties").getInt("level"))
        // An empty ID is refused before any record is sent, as the following assertNoRecord
        // confirms.
        assertEquals(error("UserId is empty"), TapEventUEBridge.setUserID(""))
        assertNoRecord()
    }

    @Test
    fun clearedUserIsAbsentFromLaterRecords() {
        TapEventUEBridge.setUserID("u1")
        // Drains the login record so the next record() is the event logged after clearing.
        record()
        assertEquals(ok, TapEventUEBridge.clearUser())
        TapEventUEBridge.logEvent("after", null)
        assertFalse(record().has("user_id"))
    }

    @Test
    fun deviceIdIsTheOneEveryRecordCarries() {
        TapEventUEBridge.logDeviceLoginEvent()
        val id = TapEventUEBridge.getDeviceId()
        // 36 is the length of the standard UUID text form.
        assertEquals(36, id.length)
        assertEquals(id, record().getString("device_id"))
    }

    @Test
    fun logEventSendsNameAndProperties() {
        assertEquals(ok, TapEventUEBridge.logEvent("level_start", """{"level":3}"""))
        val event = record()
        assertEquals("level_start", event.getString("name"))
        assertEquals(3, event.getJSONObject("properties").getInt("level"))
        // A name made only of a space is refused just like an empty one.
        assertEquals(error("Event name is empty"), TapEventUEBridge.logEvent(" ", null))
        assertNoRecord()
    }

    @Test
    fun logDeviceLoginEventSendsLoginRecord() {
        assertEquals(ok, TapEventUEBridge.logDeviceLoginEvent())
        assertEquals("#device_login", record().getString("name"))
    }

    /** Each record in turn is of the given kind and carries just {"p":1}. */
    private fun assertPropertyRecords(vararg kinds: String) = kinds.forEach { kind ->
        val r = record()
        assertEquals(kind, r.getString("name"))
        // Compared as text, so any extra key, such as a common property, would make this fail.
        assertEquals("""{"p":1}""", r.getJSONObject("properties").toString())
    }

    @Test
    fun devicePropertyCallsCarryJustTheirProperties() {
        // The common property is set so that its absence from the device records shows these calls
        // skip the layering.
        TapEventUEBridge.addCommonProperty("common", "x")
        assertEquals(ok, TapEventUEBridge.deviceInitialize("""{"p":1}"""))
        assertEquals(ok, TapEventUEBridge.deviceUpdate("""{"p":1}"""))
        assertEquals(ok, TapEventUEBridge.deviceAdd("""{"p":1}"""))
        assertPropertyRecords("#device_initialize", "#device_update", "#device_add")
    }

    @Test
    fun userPropertyCallsCarryJustTheirProperties() {
        assertEquals(ok, TapEventUEBridge.userInitialize("""{"p":1}"""))
        assertEquals(ok, TapEventUEBridge.userUpdate("""{"p":1}"""))
        assertEquals(ok, TapEventUEBridge.userAdd("""{"p":1}"""))
        assertPropertyRecords("#user_initialize", "#user_update", "#user_add")
    }

    @Test
    fun commonPropertiesGoOnLaterEvents() {
        assertEquals(ok, TapEventUEBridge.addCommonProperty("channel", "store"))
        assertEquals(ok, TapEventUEBridge.addCommonProperties("""{"build":"1.2"}"""))
        TapEventUEBridge.logEvent("e", null)
        val properties = props()
        assertEquals("store", properties.getString("channel"))
        assertEquals("1.2", properties.getString("build"))
        assertEquals(error("Value is null"), TapEventUEBridge.addCommonProperty("k", null))
        assertEquals(error("Key is empty"), TapEventUEBridge.addCommonProperty(" ", "v"))
        // "[]" parses as JSON but is not an object, so it gets this message rather than a parse
        // error.
        assertEquals(error("Invalid properties JSON"), TapEventUEBridge.addCommonProperties("[]"))
    }

    @Test
    fun clearingCommonProperties() {
        TapEventUEBridge.addCommonProperties("""{"a":1,"b":2,"c":3,"d":4}""")
        assertEquals(ok, TapEventUEBridge.clearCommonProperty("a"))
        assertEquals(ok, TapEventUEBridge.clearCommonProperties("""["b","c"]"""))
        TapEventUEBridge.logEvent("e", null)
        // Only d remains: a was removed on its own, and b and c through the JSON array.
        assertEquals(listOf("d"), props().keys().asSequence().toList())
        assertEquals(ok, TapEventUEBridge.clearAllCommonProperties())
        TapEventUEBridge.logEvent("e", null)
        // A length of 0 shows no common property is left, and with no provider there is no dynamic
        // one either.
        assertEquals(0, props().length())
    }

    @Test
    fun malformedJsonGivesParseError() {
        // Only the prefix is checked because the rest of the message comes from the parser.
        assertTrue(TapEventUEBridge.clearCommonProperties("[oops").startsWith(
            """{"success":false,"message":"JSON parse error: """))
        assertNoRecord()
    }

    @Test
    fun logPurchasedEventSendsOrderFieldsAndProperties() {
        // The raw string spans two lines, and JSON ignores the whitespace between fields.
        val order = """{"orderId":"o1","productName":"gems","amount":600,"currencyType":"USD",
            "paymentMethod":"card","properties":{"pack":"small"}}"""
        assertEquals(ok, TapEventUEBridge.logPurchasedEvent(order))
        val purchase = record()
        assertEquals("#purchase", purchase.getString("name"))
        val properties = purchase.getJSONObject("properties")
        assertEquals("o1", properties.getString("orderId"))
        assertEquals("gems", properties.getString("productName"))
        assertEquals(600L, properties.getLong("amount"))
        assertEquals("USD", properties.getString("currencyType"))
        assertEquals("card", properties.getString("paymentMethod"))
        assertEquals("small", properties.getString("pack"))
    }

    @Test
    fun orderChecks() {
        // Wraps the given field list in braces to make one order object.
        fun purchase(fields: String) = TapEventUEBridge.logPurchasedEvent("{$fields}")
        assertEquals(error("Order JSON is empty"), TapEventUEBridge.logPurchasedEvent(" "))
        assertEquals(error("OrderID is empty"), purchase(""""productName":"p","amount":1"""))
        assertEquals(error("ProductName is empty"), purchase(""""orderId":"o","productName":" ","amount":1"""))
        // A missing amount and a negative amount are refused with the same message.
        assertEquals(error("Amount is negative or missing"), purchase(""""orderId":"o","productName":"p""""))
        assertEquals(error("Amount is negative or missing"), purchase(""""orderId":"o","productName":"p","amount":-1"""))
        assertNoRecord()
        // Zero is the smallest accepted amount and is sent as given.
        assertEquals(ok, purchase(""""orderId":"o","productName":"p","amount":0"""))
        assertEquals(0L, props().getLong("amount"))
    }

    @Test
    fun setOAIDGoesOnLaterRecords() {
        assertEquals(error("OAID is empty"), TapEventUEBridge.setOAID(" "))
        assertEquals(ok, TapEventUEBridge.setOAID("oaid-1"))
        TapEventUEBridge.logEvent("e", null)
        assertEquals("oaid-1", record().getString("oaid"))
    }

    @Test
    fun dynamicPropertiesAreAskedWhenEachEventIsLogged() {
        var asked = 0
        // The counter rises on each request, so reading 1 and then 2 shows the provider is asked
        // for each event rather than once at registration.
        EngineBridgeCallbackProxy.dynamicPropertiesProvider = { """{"asked":${++asked}}""" }
        // Registration takes no argument; the engine's answer is reached through the provider set
        // above.
        assertEquals(ok, TapEventUEBridge.registerDynamicProperties())
        TapEventUEBridge.logEvent("e", null)
        TapEventUEBridge.logEvent("e", null)
        assertEquals(1, props().getInt("asked"))
        assertEquals(2, props().getInt("asked"))
        // An answer that is not JSON must not fail the call; the record then carries only the
        // event's own properties.
        EngineBridgeCallbackProxy.dynamicPropertiesProvider = { "not json" }
        assertEquals(ok, TapEventUEBridge.logEvent("e", """{"own":1}"""))
        assertEquals(listOf("own"), props().keys().asSequence().toList())
    }

    @Test
    fun laterPropertiesWinOnTheSameKey() {
        // Common and dynamic properties share key k, while c and d each appear in only one layer.
        TapEventUEBridge.addCommonProperties("""{"k":"common","c":1}""")
        EngineBridgeCallbackProxy.dynamicPropertiesProvider = { """{"k":"dynamic","d":1}""" }
        TapEventUEBridge.registerDynamicProperties()
        TapEventUEBridge.logEvent("e", null)
        // Dynamic properties win over common ones on the same key.
        assertEquals("dynamic", props().getString("k"))
        TapEventUEBridge.logEvent("e", """{"k":"own"}""")
        val properties = props()
        // The event's own properties win over both layers, while the keys they do not share are
        // kept.
        assertEquals("own", properties.getString("k"))
        assertEquals(1, properties.getInt("c"))
        assertEquals(1, properties.getInt("d"))
    }

    @Test
    fun failedDeliveryDoesNotFailTheCall() {
        // With no URL the record is dropped after a log line, yet the call still answers success.
        System.clearProperty(TapTapEvent.SERVER_URL_PROPERTY)
        assertEquals(ok, TapEventUEBridge.logEvent("e", null))
        // Port 1 on loopback normally has no listener, so the connection fails, and the exception
        // stays inside the SDK.
        System.setProperty(TapTapEvent.SERVER_URL_PROPERTY, "http://127.0.0.1:1/events")
        assertEquals(ok, TapEventUEBridge.logEvent("e", null))
        assertNoRecord()
    }
}
