/*
 * Forwards each proxy call to the wrapped object, converting arguments toward the concrete types
 * and results back toward the proxy's interface types; with a null concreteInstance only static
 * methods can run. The target method is found by name and by the proxy method's parameter types
 * after getInstanceType maps them, with source naming the other side's outermost class. If no
 * method is found or it returns null, a get-prefixed call reads a public field of the same name.
 */
package p.niska.reflection

import android.util.Log

import java.lang.reflect.InvocationHandler
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.lang.reflect.ParameterizedType
import java.lang.reflect.WildcardType

class CommonInvocationHandler(val concreteInstance: Any?,
                              val concreteClass: Class<*>,
                              val source: Class<*>
) : InvocationHandler {

    constructor(concreteInstance: Any, source: Class<*>) : this(concreteInstance, concreteInstance.javaClass, source)


    override fun invoke(proxy: Any, method: Method, args: Array<out Any?>?): Any? {
        // Matched by name alone, whatever the interface or parameters, and returns the wrapped
        // object without calling it.
        if (method.name == "underlyingObject") {
            return concreteInstance
        } else {
            var concreteMethod: Method? = null
            val parameterTypes = method.parameterTypes.map {
                getInstanceType(it, proxy.javaClass, source)
            }
            if (args == null || args.size == 0) {
                try {
                    concreteMethod = concreteClass.getMethod(method.name)
                } catch (e: NoSuchMethodException) {
                    // falls back to the field lookup below
                }
            } else {
                try {
                    concreteMethod = concreteClass.getMethod(method.name, *parameterTypes.toTypedArray())
                } catch (e: NoSuchMethodException) {
                    try {
                        // Reaches non-public methods, but only those declared on the runtime class
                        // itself, not inherited ones.
                        concreteMethod = concreteClass.getDeclaredMethod(method.name, *parameterTypes.toTypedArray()).apply { isAccessible = true }
                    } catch (e: NoSuchMethodException) {
                        Log.i("NoSuchMethodException", "NoSuchMethodException ${concreteClass} ${method.name} $parameterTypes")
                    }
                    Log.i("NoSuchMethodException", "NoSuchMethodException ${concreteClass} ${method.name} $parameterTypes")
                }
            }
            if (concreteMethod != null) {
                // The wrapped method's own exception is thrown, as a direct call would throw it.
                val result = try {
                    if (args != null) {
                        concreteMethod!!.invoke(concreteInstance, *args.mapIndexed { i, it ->
                            if (it is List<*> && it.size > 0) {
                                // Element type comes from the upper bound of a List<? extends X> parameter,
                                // or is X itself for List<X>
                                val paramType = method.genericParameterTypes[i] as ParameterizedType
                                val elementType = paramType.actualTypeArguments[0]
                                // A Kotlin List<Area> parameter compiles to List<? extends Area>,
                                // so the bound Area is taken; an empty list skips conversion and
                                // passes as is.
                                val elementClass = (if (elementType is WildcardType) elementType.upperBounds[0] else elementType) as Class<*>
                                val instanceType = getInstanceType(elementClass, proxy.javaClass, source)
                                it.map {
                                    getInstance(it, elementClass, instanceType)
                                }
                            } else {
                                // E.g. a CommonCamera$PreviewCallback argument becomes a proxy of
                                // the concrete PreviewCallback type with
                                // CommonCamera$PreviewCallback as its source, so when the camera
                                // calls back, types map the other way.
                                getInstance(it, method.parameterTypes[i], parameterTypes[i])
                            }
                        }.toTypedArray() as Array<Any>)
                    } else concreteMethod.invoke(concreteInstance)
                } catch (e: InvocationTargetException) {
                    throw e.targetException
                }
                // A null result, including that of a void method, falls through to the field
                // lookup below.
                if (result != null) {
                    if (result is List<*> && result.size > 0) {
                        // The first type argument is cast straight to Class: for
                        // getSupportedPreviewSizes each element becomes a Size proxy in a new
                        // list, while the Integer elements of a List<Int> return unchanged.
                        val type = (method.genericReturnType as ParameterizedType).actualTypeArguments[0]
                        return result.map {
                            if (it != null) {
                                getInstance(it, it.javaClass, type as Class<*>)
                            } else {
                                null
                            }
                        }
                    } else {
                        // A boxed primitive returns as is, since getInstance skips primitive
                        // targets, while the concrete parameters object from getParameters becomes
                        // a Parameters proxy.
                        return getInstance(result, result.javaClass, method.returnType)
                    }
                }
            }
            // For getters without a matching method, read the public field of the same name
            if (method.name.startsWith("get")) {
                // getZoom reads field zoom; a bare get yields an empty name and null.
                method.name.substring(3, method.name.length).let {
                    if (it.length > 0) {
                        Character.toLowerCase(it[0]).let { first ->
                            first.toString() + it.substring(1, it.length)
                        }
                    } else null
                }?.let {
                    return try {
                        concreteClass.getField(it).get(concreteInstance)
                    } catch (e: NoSuchFieldException) {
                        null
                    }
                }
            }
            return null
        }
    }

}
