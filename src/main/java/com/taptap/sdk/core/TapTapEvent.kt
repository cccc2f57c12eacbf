/*
 * Keeps one process-wide set of event state, a random device ID fixed at load, an optional user ID
 * and OAID, a common-properties object and a dynamic-properties callback, and turns each call into
 * one JSON record POSTed to the URL held in a system property. Event calls go through track, which
 * layers common, then callback, then per-call properties into a fresh object before send. The
 * device and user property calls go straight to send, so they carry only their own properties.
 * send reads the URL on every call, and exceptions raised while delivering are caught and logged
 * rather than passed to the caller.
 */
package com.taptap.sdk.core

import com.taptap.sdk.kit.internal.TapLogger
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID

/**
 * TapEvent 事件 SDK
 * 保存设备ID、用户ID、OAID、通用属性与动态属性回调，
 * 每次记录生成一条 JSON 记录并发送到事件收集服务
 */
object TapTapEvent {
    private const val TAG = "TapTapEvent"

    /** JVM 系统属性：事件收集服务的 URL（发送时读取） */
    const val SERVER_URL_PROPERTY = "tapevent.server.url"

    /**
     * Generated once when the object is initialized, so every record from this process carries the
     * same 36-character UUID string.
     */
    private val deviceId = UUID.randomUUID().toString()
    /**
     * Set by setUserId and reset by clearUser; send adds it with putOpt, so while it is null the
     * record has no user_id key at all.
     */
    private var userId: String? = null
    /**
     * Once set it stays on every later record, and only setOAID changes it.
     */
    private var oaid: String? = null
    /**
     * addCommon writes into this object in place, while clearAllCommonProperties swaps in a new
     * one; track copies it before layering, so a record's properties never share it.
     */
    private var commonProperties = JSONObject()
    /**
     * At most one callback is held, and registering again replaces the earlier one; while it is
     * null no dynamic layer is added.
     */
    private var dynamicProperties: TapEventDynamicProperties? = null

    /**
     * 动态属性回调，每次记录事件时调用
     */
    interface TapEventDynamicProperties {
        /**
         * Returning null adds nothing for that event, since merge skips a null source.
         */
        fun getDynamicProperties(): JSONObject?
    }

    // ========== 用户 ==========

    @JvmStatic
    @JvmOverloads
    fun setUserId(userId: String, properties: JSONObject? = null) {
        // The ID is stored before the login record is built, so that record already carries the
        // new user_id.
        this.userId = userId
        track("#user_login", properties)
    }

    @JvmStatic
    fun clearUser() {
        userId = null
    }

    @JvmStatic
    fun getDeviceId(): String? = deviceId

    @JvmStatic
    fun setOAID(oaid: String) {
        this.oaid = oaid
    }

    // ========== 事件 ==========

    @JvmStatic
    fun logEvent(name: String, properties: JSONObject?) = track(name, properties)

    @JvmStatic
    fun logDeviceLoginEvent() = track("#device_login", null)

    @JvmStatic
    fun logPurchasedEvent(event: TapTapPurchasedEvent) {
        // The order fields go in first and event.properties is merged over them, so a custom key
        // such as amount replaces the order value. track then puts the whole set above common and
        // dynamic properties.
        val properties = JSONObject()
            .put("orderId", event.orderId)
            .put("productName", event.productName)
            .put("amount", event.amount)
            .put("currencyType", event.currencyType)
            .put("paymentMethod", event.paymentMethod)
        track("#purchase", merge(properties, event.properties))
    }

    // ========== 设备与用户属性 ==========

    @JvmStatic
    fun deviceInitialize(properties: JSONObject?) = send("#device_initialize", properties)

    @JvmStatic
    fun deviceUpdate(properties: JSONObject?) = send("#device_update", properties)

    @JvmStatic
    fun deviceAdd(properties: JSONObject?) = send("#device_add", properties)

    @JvmStatic
    fun userInitialize(properties: JSONObject?) = send("#user_initialize", properties)

    @JvmStatic
    fun userUpdate(properties: JSONObject?) = send("#user_update", properties)

    @JvmStatic
    fun userAdd(properties: JSONObject?) = send("#user_add", properties)

    // ========== 通用属性 ==========

    @JvmStatic
    fun addCommon(key: String, value: Any) {
        // JSONObject.put replaces any value already held under the same key.
        commonProperties.put(key, value)
    }

    @JvmStatic
    fun addCommon(properties: JSONObject) {
        merge(commonProperties, properties)
    }

    @JvmStatic
    fun clearCommonProperties(vararg keys: String) {
        // Removing a key that is absent does nothing, and calling with no keys changes nothing.
        keys.forEach { commonProperties.remove(it) }
    }

    @JvmStatic
    fun clearAllCommonProperties() {
        commonProperties = JSONObject()
    }

    // ========== 动态属性 ==========

    @JvmStatic
    fun registerDynamicProperties(callback: TapEventDynamicProperties) {
        dynamicProperties = callback
    }

    // ========== 记录与发送 ==========

    /**
     * 事件记录：通用属性，然后当时的动态属性，然后本次属性，同名时后者优先
     */
    private fun track(name: String, properties: JSONObject?) {
        // Starts from a copy so layering never writes into the shared common object. Example:
        // common {k:common,c:1}, dynamic {k:dynamic,d:1} and own {k:own} give {k:own,c:1,d:1}.
        val all = merge(JSONObject(), commonProperties)
        // The callback is asked once per tracked event, so its values reflect the moment of
        // logging.
        merge(all, dynamicProperties?.getDynamicProperties())
        send(name, merge(all, properties))
    }

    /**
     * 合并属性到 target 并返回 target
     */
    private fun merge(target: JSONObject, source: JSONObject?): JSONObject {
        // This is a shallow merge: nested objects and arrays are put by reference, and a source
        // key replaces the same key in target.
        source?.keys()?.forEach { target.put(it, source.get(it)) }
        return target
    }

    /**
     * 生成记录并 POST 到收集服务；失败只记日志
     */
    private fun send(name: String, properties: JSONObject?) {
        // properties is always an object in the record; a null set becomes an empty object.
        val record = JSONObject()
            .put("name", name)
            .put("device_id", deviceId)
            .putOpt("user_id", userId)
            .putOpt("oaid", oaid)
            .put("time", System.currentTimeMillis())
            .put("properties", properties ?: JSONObject())
        // The URL is read at each send, so it can be set, changed or cleared between calls.
        val url = System.getProperty(SERVER_URL_PROPERTY)
        if (url.isNullOrBlank()) {
            TapLogger.loge(TAG, "No $SERVER_URL_PROPERTY set, record not sent: $name")
            return
        }
        try {
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            // The body is the record's JSON text in UTF-8, which is Kotlin's default for
            // toByteArray.
            connection.outputStream.use { it.write(record.toString().toByteArray()) }
            // Reading responseCode waits for the server's answer, so each send blocks the calling
            // thread until the exchange ends.
            val code = connection.responseCode
            connection.disconnect()
            // A status outside 2xx is only logged; the record is not resent.
            if (code !in 200..299) {
                TapLogger.loge(TAG, "Record $name refused by server: HTTP $code")
            }
        } catch (e: Exception) {
            TapLogger.loge(TAG, "Record $name not sent: ${e.message}", e)
        }
    }
}
