/*
 * Exposes TapTapEvent analytics calls as static methods that take plain strings, with structured
 * arguments passed as JSON text. Every method except getDeviceId returns a small JSON status
 * string. Each public method runs its body inside safeExecute, which logs entry and exit and turns
 * any thrown exception into a {"success":false,...} reply, so the caller never receives an
 * exception. Inside that wrapper a method checks its arguments, parses property text with
 * safeToJson, forwards the call to TapTapEvent, logs it and returns createSuccessResponse. A
 * failed check returns createErrorResponse without calling TapTapEvent at all.
 * registerDynamicProperties installs a callback that later fetches properties from native code
 * through EngineBridgeCallbackProxy.
 */
package com.taptap.sdk.core.internal.ue

import android.util.Log
import com.taptap.sdk.core.TapTapEvent
import com.taptap.sdk.core.TapTapPurchasedEvent
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.enginebridge.EngineBridgeCallbackProxy
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * TapEvent UE 桥接层
 * 提供用户管理、事件管理、通用属性管理等核心功能
 * 包含交易功能、OAID、动态属性
 */
object TapEventUEBridge {
    /**
     * Shared by TapLogger calls and by the android.util.Log lines in safeExecute, so both outputs
     * can be filtered with one tag.
     */
    private const val TAG = "TapEventUEBridge"

    // ========== 用户管理 ==========

    /**
     * 设置用户ID
     * @param userId 用户ID
     * @return JSON结果 {"success":true/false, "message":"..."}
     */
    @JvmStatic
    fun setUserID(userId: String): String {
        return safeExecute("setUserID") {
            // Only an empty string is rejected here, so an id such as "  " passes and is
            // forwarded; logEvent uses isBlank instead.
            if (userId.isEmpty()) {
                createErrorResponse("UserId is empty")
            } else {
                TapTapEvent.setUserId(userId)
                TapLogger.logi(TAG, "User ID set: $userId")
                createSuccessResponse()
            }
        }
    }

    /**
     * 设置用户ID（带属性）
     * @param userId 用户ID
     * @param propertiesJson JSON格式的属性
     * @return JSON结果
     */
    @JvmStatic
    fun setUserID(userId: String, propertiesJson: String): String {
        return safeExecute("setUserID") {
            if (userId.isEmpty()) {
                createErrorResponse("UserId is empty")
            } else {
                // Malformed properties text does not fail the call: safeToJson logs the problem
                // and yields null, the id is still set with null properties, and the reply is
                // success.
                val properties = propertiesJson.safeToJson()
                TapTapEvent.setUserId(userId, properties)
                TapLogger.logi(TAG, "User ID set with properties: $userId")
                createSuccessResponse()
            }
        }
    }

    /**
     * 清除用户信息
     * @return JSON结果
     */
    @JvmStatic
    fun clearUser(): String {
        return safeExecute("clearUser") {
            TapTapEvent.clearUser()
            TapLogger.logi(TAG, "User cleared")
            createSuccessResponse()
        }
    }

    /**
     * 获取设备ID
     * @return 设备ID
     */
    @JvmStatic
    fun getDeviceId(): String {
        return try {
            // A null id becomes "", and the catch below also returns "". The caller therefore gets
            // a bare string rather than a JSON status, and "" looks the same whether the id is
            // missing or the lookup failed.
            val deviceId = TapTapEvent.getDeviceId() ?: ""
            TapLogger.logi(TAG, "Device ID: $deviceId")
            deviceId
        } catch (e: Exception) {
            TapLogger.loge(TAG, "getDeviceId error: ${e.message}", e)
            ""
        }
    }

    // ========== 事件管理 ==========

    /**
     * 记录事件
     * @param name 事件名称
     * @param propertiesJson JSON格式的事件属性（可选）
     * @return JSON结果
     */
    @JvmStatic
    fun logEvent(name: String, propertiesJson: String?): String {
        return safeExecute("logEvent") {
            // Names such as "" or "   " are rejected before TapTapEvent is called.
            if (name.isBlank()) {
                createErrorResponse("Event name is empty")
            } else {
                // A null argument and unparseable text both become null properties, and the event
                // is still logged with a success reply.
                val properties = propertiesJson?.safeToJson()
                TapTapEvent.logEvent(name, properties)
                TapLogger.logi(TAG, "Event logged: $name")
                createSuccessResponse()
            }
        }
    }

    /**
     * 记录设备登录事件
     * @return JSON结果
     */
    @JvmStatic
    fun logDeviceLoginEvent(): String {
        return safeExecute("logDeviceLoginEvent") {
            TapTapEvent.logDeviceLoginEvent()
            TapLogger.logi(TAG, "Device login event logged")
            createSuccessResponse()
        }
    }

    // ========== 设备属性管理 ==========

    /**
     * 设备初始化
     * @param propertiesJson JSON格式的属性
     * @return JSON结果
     */
    @JvmStatic
    fun deviceInitialize(propertiesJson: String?): String {
        return safeExecute("deviceInitialize") {
            // Null or malformed input reaches TapTapEvent as null properties and still reports
            // success; deviceUpdate, deviceAdd and the three user methods below follow the same
            // pattern.
            val properties = propertiesJson?.safeToJson()
            TapTapEvent.deviceInitialize(properties)
            TapLogger.logi(TAG, "Device initialized")
            createSuccessResponse()
        }
    }

    /**
     * 设备属性更新
     * @param propertiesJson JSON格式的属性
     * @return JSON结果
     */
    @JvmStatic
    fun deviceUpdate(propertiesJson: String?): String {
        return safeExecute("deviceUpdate") {
            val properties = propertiesJson?.safeToJson()
            TapTapEvent.deviceUpdate(properties)
            TapLogger.logi(TAG, "Device updated")
            createSuccessResponse()
        }
    }

    /**
     * 设备属性新增
     * @param propertiesJson JSON格式的属性
     * @return JSON结果
     */
    @JvmStatic
    fun deviceAdd(propertiesJson: String?): String {
        return safeExecute("deviceAdd") {
            val properties = propertiesJson?.safeToJson()
            TapTapEvent.deviceAdd(properties)
            TapLogger.logi(TAG, "Device properties added")
            createSuccessResponse()
        }
    }

    // ========== 用户属性管理 ==========

    /**
     * 用户初始化
     * @param propertiesJson JSON格式的属性
     * @return JSON结果
     */
    @JvmStatic
    fun userInitialize(propertiesJson: String?): String {
        return safeExecute("userInitialize") {
            val properties = propertiesJson?.safeToJson()
            TapTapEvent.userInitialize(properties)
            TapLogger.logi(TAG, "User initialized")
            createSuccessResponse()
        }
    }

    /**
     * 用户属性更新
     * @param propertiesJson JSON格式的属性
     * @return JSON结果
     */
    @JvmStatic
    fun userUpdate(propertiesJson: String?): String {
        return safeExecute("userUpdate") {
            val properties = propertiesJson?.safeToJson()
            TapTapEvent.userUpdate(properties)
            TapLogger.logi(TAG, "User updated")
            createSuccessResponse()
        }
    }

    /**
     * 用户属性新增
     * @param propertiesJson JSON格式的属性
     * @return JSON结果
     */
    @JvmStatic
    fun userAdd(propertiesJson: String?): String {
        return safeExecute("userAdd") {
            val properties = propertiesJson?.safeToJson()
            TapTapEvent.userAdd(properties)
            TapLogger.logi(TAG, "User properties added")
            createSuccessResponse()
        }
    }

    // ========== 通用属性管理 ==========

    /**
     * 添加通用属性
     * @param key 属性名称
     * @param value 属性值
     * @return JSON结果
     */
    @JvmStatic
    fun addCommonProperty(key: String?, value: String?): String {
        return safeExecute("addCommonProperty") {
            // A null or blank key is checked first, then a null value; an empty value "" is
            // accepted because only null is tested.
            if (key.isNullOrBlank()) {
                createErrorResponse("Key is empty")
            } else if (value == null) {
                createErrorResponse("Value is null")
            } else {
                TapTapEvent.addCommon(key, value)
                TapLogger.logi(TAG, "Common property added: $key = $value")
                createSuccessResponse()
            }
        }
    }

    /**
     * 添加通用属性（JSON格式）
     * @param propertiesJson JSON格式的属性
     * @return JSON结果
     */
    @JvmStatic
    fun addCommonProperties(propertiesJson: String?): String {
        return safeExecute("addCommonProperties") {
            val properties = propertiesJson?.safeToJson()
            // Unlike the device and user methods, a null here is an error, whether the input was
            // null or malformed text, and TapTapEvent is not called.
            if (properties == null) {
                createErrorResponse("Invalid properties JSON")
            } else {
                TapTapEvent.addCommon(properties)
                TapLogger.logi(TAG, "Common properties added")
                createSuccessResponse()
            }
        }
    }

    /**
     * 清除指定通用属性
     * @param key 属性名称
     * @return JSON结果
     */
    @JvmStatic
    fun clearCommonProperty(key: String?): String {
        return safeExecute("clearCommonProperty") {
            if (key.isNullOrBlank()) {
                createErrorResponse("Key is empty")
            } else {
                TapTapEvent.clearCommonProperties(key)
                TapLogger.logi(TAG, "Common property cleared: $key")
                createSuccessResponse()
            }
        }
    }

    /**
     * 清除多个指定通用属性
     * @param keysJson JSON格式的属性名称数组
     * @return JSON结果
     */
    @JvmStatic
    fun clearCommonProperties(keysJson: String?): String {
        return safeExecute("clearCommonProperties") {
            if (keysJson.isNullOrBlank()) {
                createErrorResponse("Keys JSON is empty")
            } else {
                // Parsed with JSONArray directly, not safeToJson, so malformed text such as "[a,"
                // throws JSONException and safeExecute replies "JSON parse error: ...". For
                // example, ["a","b"] yields the keys a and b, and "[]" forwards zero keys and
                // succeeds.
                val array = JSONArray(keysJson)
                val keys = mutableListOf<String>()
                for (i in 0 until array.length()) {
                    keys.add(array.getString(i))
                }
                TapTapEvent.clearCommonProperties(*keys.toTypedArray())
                TapLogger.logi(TAG, "Common properties cleared: ${keys.size} keys")
                createSuccessResponse()
            }
        }
    }

    /**
     * 清除所有通用属性
     * @return JSON结果
     */
    @JvmStatic
    fun clearAllCommonProperties(): String {
        return safeExecute("clearAllCommonProperties") {
            TapTapEvent.clearAllCommonProperties()
            TapLogger.logi(TAG, "All common properties cleared")
            createSuccessResponse()
        }
    }

    // ========== 交易事件管理 ==========

    /**
     * 记录账单事件
     * @param orderJson JSON格式的订单信息 {"productName":"", "orderId":"", "amount":0, "currencyType":"", "paymentMethod":"", "properties":{}}
     * @return JSON结果
     */
    @JvmStatic
    fun logPurchasedEvent(orderJson: String?): String {
        return safeExecute("logPurchasedEvent") {
            if (orderJson.isNullOrBlank()) {
                createErrorResponse("Order JSON is empty")
            } else {
                // Malformed order text throws here and becomes a JSON parse error reply through
                // safeExecute.
                val order = JSONObject(orderJson)
                val orderId = order.optString("orderId")
                val productName = order.optString("productName")
                // A missing amount defaults to -1 so the check below rejects it. {"amount":0}
                // passes, while {"amount":-5} fails. currencyType and paymentMethod are not
                // checked and become "" when absent.
                val amount = order.optLong("amount", -1)
                val currencyType = order.optString("currencyType")
                val paymentMethod = order.optString("paymentMethod")
                // With the null fallback an absent "properties" gives null. A nested object value
                // comes back as its JSON text and is parsed again by safeToJson below.
                val propertiesJson = order.optString("properties", null)

                // The checks run in the order orderId, productName, amount, and the first failure
                // decides the message.
                if (orderId.isBlank()) {
                    createErrorResponse("OrderID is empty")
                } else if (productName.isBlank()) {
                    createErrorResponse("ProductName is empty")
                } else if (amount < 0) {
                    createErrorResponse("Amount is negative or missing")
                } else {
                    val properties = propertiesJson?.safeToJson()
                    val purchaseEvent = TapTapPurchasedEvent(
                        orderId, productName, amount, currencyType, paymentMethod, properties
                    )
                    TapTapEvent.logPurchasedEvent(purchaseEvent)
                    TapLogger.logi(TAG, "Purchase event logged: $orderId, $productName, $amount")
                    createSuccessResponse()
                }
            }
        }
    }

    // ========== OAID 管理 ==========

    /**
     * 设置 OAID
     * @param oaid 广告标识符
     * @return JSON结果
     */
    @JvmStatic
    fun setOAID(oaid: String?): String {
        return safeExecute("setOAID") {
            // A null or blank OAID is rejected; any other text is forwarded unchanged.
            if (oaid.isNullOrBlank()) {
                createErrorResponse("OAID is empty")
            } else {
                TapTapEvent.setOAID(oaid)
                TapLogger.logi(TAG, "OAID set: $oaid")
                createSuccessResponse()
            }
        }
    }

    // ========== 动态属性管理 ==========

    /**
     * 注册动态属性回调
     * @return JSON结果
     */
    @JvmStatic
    fun registerDynamicProperties(): String {
        // Each call creates and hands a new callback object to TapTapEvent.
        return safeExecute("registerDynamicProperties") {
            // 注册动态属性回调到 TapTapEvent
            TapTapEvent.registerDynamicProperties(object : TapTapEvent.TapEventDynamicProperties {
                /**
                 * 获取动态属性
                 * 通过 C++ 层获取 UE 的动态属性
                 */
                override fun getDynamicProperties(): JSONObject? {
                    // Runs whenever TapTapEvent asks for dynamic properties, not at registration,
                    // so every call queries the native layer again. Native text that is not a JSON
                    // object throws, is logged, and yields null instead of propagating.
                    return try {
                        // 从 C++ 层获取动态属性
                        val json = EngineBridgeCallbackProxy.nativeGetDynamicProperties()
                        TapLogger.logi(TAG, "getDynamicProperties from C++: $json")
                        JSONObject(json)
                    } catch (e: Exception) {
                        TapLogger.loge(TAG, "getDynamicProperties error: ${e.message}")
                        null
                    }
                }
            })

            // Success here only means the callback was handed over; the native side is not
            // contacted until the callback runs.
            TapLogger.logi(TAG, "registerDynamicProperties registered successfully")
            createSuccessResponse()
        }
    }

    // ========== 辅助方法 ==========

    /**
     * 安全执行包装器
     */
    private inline fun safeExecute(methodName: String, block: () -> String): String {
        // Validation errors come back from the block as ordinary strings, so they take the normal
        // path and are logged as completed. Only thrown exceptions reach the catch branches.
        return try {
            // Writes to android.util.Log in addition to TapLogger, so the trace also appears in
            // the platform log.
            Log.i(TAG, ">>> Executing: $methodName")
            val result = block()
            Log.i(TAG, "<<< $methodName completed: $result")
            result
        } catch (e: JSONException) {
            // JSONException is caught before the general Exception because it is a subclass; this
            // order gives parse failures from JSONObject and JSONArray their own "JSON parse
            // error:" prefix.
            Log.i(TAG, "!!! $methodName JSON error: ${e.message}")
            TapLogger.loge(TAG, "$methodName JSON error: ${e.message}", e)
            createErrorResponse("JSON parse error: ${e.message}")
        } catch (e: Exception) {
            Log.i(TAG, "!!! $methodName error: ${e.message}")
            TapLogger.loge(TAG, "$methodName error: ${e.message}", e)
            // When the exception carries no message, the text reads "Error: null".
            createErrorResponse("Error: ${e.message}")
        }
    }

    /**
     * 创建成功响应
     */
    private fun createSuccessResponse(data: Any? = null): String {
        // Every caller in this object uses the no-argument form, so the replies produced here are
        // {"success":true}.
        return if (data != null) {
            """{"success":true,"data":"$data"}"""
        } else {
            """{"success":true}"""
        }
    }

    /**
     * 创建错误响应
     */
    private fun createErrorResponse(message: String): String {
        // JSONObject.quote escapes quotes, backslashes and control characters such as newlines.
        // For example, a"b becomes a\"b inside the message.
        return """{"success":false,"message":${JSONObject.quote(message)}}"""
    }

    /**
     * 扩展函数
     */
    private fun String.safeToJson(): JSONObject? {
        return try {
            // The receiver must be JSON object text; an array such as "[1]" or other non-object
            // text throws JSONException and gives null.
            JSONObject(this)
        } catch (e: JSONException) {
            // Only JSONException is caught here, so the error is logged and the caller continues
            // with null properties.
            TapLogger.loge(TAG, "safeToJson error = $e")
            null
        }
    }
}
