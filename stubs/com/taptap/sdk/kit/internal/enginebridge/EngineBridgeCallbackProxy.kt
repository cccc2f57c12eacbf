// Stand-in for the engine's native side (UE's C++ over JNI), which can't run here. The host (the
// example, or a test) gives it the engine's dynamic-properties answer.
package com.taptap.sdk.kit.internal.enginebridge

/**
 * 引擎回调代理（替身）
 */
object EngineBridgeCallbackProxy {

    /** The engine's part: answers the dynamic properties as JSON text; null when no engine is linked. */
    @JvmStatic
    var dynamicPropertiesProvider: (() -> String)? = null

    /**
     * 从 C++ 层获取动态属性
     * @return JSON格式的动态属性
     */
    @JvmStatic
    fun nativeGetDynamicProperties(): String {
        val provider = dynamicPropertiesProvider
            ?: throw IllegalStateException("nativeGetDynamicProperties: no engine linked")
        return provider()
    }
}
