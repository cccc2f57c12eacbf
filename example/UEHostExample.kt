// The start: the engine (UE) is the host and can't run here, so this does its part and no more.
// It starts the collection stand-in, gives the engine's dynamic-properties answer, then makes one
// bridge call per line of the calls file, as JNI does, printing each answer and each record.
import com.taptap.sdk.core.TapTapEvent
import com.taptap.sdk.core.internal.ue.TapEventUEBridge
import com.taptap.sdk.kit.internal.enginebridge.EngineBridgeCallbackProxy
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.CollectionServerStub
import java.io.File
import java.lang.reflect.Modifier

/**
 * UE 宿主示例
 * 调用文件：默认 example/calls.tsv，或 -Dcalls=路径；每行一个调用，方法名与字符串参数以 Tab 分隔，null 表示空
 */
@RunWith(RobolectricTestRunner::class)
class UEHostExample {

    @Test
    fun run() {
        val server = CollectionServerStub { println("    record: $it") }.start()
        System.setProperty(TapTapEvent.SERVER_URL_PROPERTY, server.url)
        var calls = 0
        EngineBridgeCallbackProxy.dynamicPropertiesProvider = { """{"engine_calls":$calls}""" }
        try {
            File(System.getProperty("calls", "example/calls.tsv")).readLines()
                .filter { it.isNotBlank() }
                .forEach { line ->
                    val parts = line.split('\t')
                    val args = parts.drop(1).map { if (it == "null") null else it }
                    val method = TapEventUEBridge::class.java.methods.first {
                        it.name == parts[0] && it.parameterCount == args.size && Modifier.isStatic(it.modifiers)
                    }
                    calls++
                    val result = method.invoke(null, *args.toTypedArray())
                    println("${parts[0]}(${args.joinToString()}) -> $result")
                }
        } finally {
            server.stop()
        }
    }
}
