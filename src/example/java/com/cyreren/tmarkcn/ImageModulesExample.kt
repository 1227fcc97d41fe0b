package com.cyreren.tmarkcn

import android.graphics.BitmapFactory
import android.util.Base64
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/**
 * The host app's part for the five image modules, run under Robolectric (React Native itself does not
 * run here): it builds a ReactApplicationContext, takes the modules from ImageModulesPackage and calls
 * the method named in -Dexample.args. An argument naming a file is passed as that file's Base64,
 * "k=v,k=v" as a map, other words as they are. A resolved image is written to -Dexample.out.
 */
@RunWith(RobolectricTestRunner::class)
class ImageModulesExample {
    @Test
    fun run() {
        val args = System.getProperty("example.args", "").trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
        require(args.isNotEmpty()) { "-Dexample.args=\"method argument...\" names the method to call" }
        val promise = ImageModulesHost().call(args[0], args.drop(1))
        val result = promise.resolved
        if (result == null) {
            println("${args[0]} rejected: ${promise.rejection}")
            return
        }
        val bytes = Base64.decode(result, Base64.DEFAULT)
        val png = bytes.size > 3 && bytes[1] == 'P'.code.toByte()
        val file = File(System.getProperty("example.out", "target/example"), args[0] + if (png) ".png" else ".jpg")
        file.parentFile.mkdirs()
        file.writeBytes(bytes)
        val image = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        println("${args[0]} resolved: ${file.path} (${image.width}x${image.height})")
    }
}

/** Calls a module method by name, as React Native's bridge does, with the arguments converted to its types. */
class ImageModulesHost {
    val modules = ImageModulesPackage().createNativeModules(ReactApplicationContext(RuntimeEnvironment.getApplication()))

    fun call(method: String, args: List<String>): RecordingPromise {
        val target = modules.firstNotNullOfOrNull { m -> m.javaClass.methods.firstOrNull { it.name == method }?.let { m to it } }
            ?: throw IllegalArgumentException("no module has a method $method")
        val types = target.second.parameterTypes
        require(types.size == args.size + 1) { "$method takes ${types.size - 1} arguments" }
        val values = args.mapIndexed { i, arg ->
            when (types[i]) {
                Int::class.javaPrimitiveType -> arg.toInt()
                Boolean::class.javaPrimitiveType -> arg.toBoolean()
                ReadableMap::class.java -> JavaOnlyMap().apply {
                    arg.split(",").forEach { pair -> pair.split("=", limit = 2).let { putString(it[0], it.getOrElse(1) { "" }) } }
                }
                else -> File(arg).takeIf { it.isFile }?.let { Base64.encodeToString(it.readBytes(), Base64.DEFAULT) } ?: arg
            }
        }
        val promise = RecordingPromise()
        target.second.invoke(target.first, *values.toTypedArray(), promise)
        return promise
    }
}

/** A Promise that keeps what it was resolved or rejected with. */
class RecordingPromise : Promise {
    var resolved: String? = null
    var rejection: String? = null

    override fun resolve(value: Any?) { resolved = value as String? }
    override fun reject(code: String?, message: String?) { rejection = "$code: $message" }
    override fun reject(code: String?, throwable: Throwable?) { rejection = "$code: $throwable" }
    override fun reject(code: String?, message: String?, throwable: Throwable?) { rejection = "$code: $message $throwable" }
    override fun reject(throwable: Throwable?) { rejection = "$throwable" }
    override fun reject(throwable: Throwable?, userInfo: WritableMap) { rejection = "$throwable" }
    override fun reject(code: String?, userInfo: WritableMap) { rejection = "$code" }
    override fun reject(code: String?, throwable: Throwable?, userInfo: WritableMap) { rejection = "$code: $throwable" }
    override fun reject(code: String?, message: String?, userInfo: WritableMap) { rejection = "$code: $message" }
    override fun reject(code: String?, message: String?, throwable: Throwable?, userInfo: WritableMap) { rejection = "$code: $message $throwable" }
    @Deprecated("React Native's own deprecation") override fun reject(message: String?) { rejection = "$message" }
}
