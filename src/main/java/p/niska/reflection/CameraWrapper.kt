/*
 * Converts values between the CommonCamera interfaces and a concrete class family whose nested
 * types share their names under another outermost class. getInstance wraps an object in a
 * CommonInvocationHandler proxy, unwraps a WrapperInterface, or rebuilds a value through a
 * constructor. That handler calls getInstance and getInstanceType on each argument and result, so
 * conversion recurses through callbacks and returned objects.
 */
package p.niska.reflection

import android.util.Log

import java.lang.reflect.Proxy

/**
 * An object already of interfaceClass returns unchanged, and so does any value when interfaceClass
 * is primitive, e.g. a boxed Integer for an int return type; source is used only as the source of
 * a new proxy's handler.
 */
fun getInstance(concreteObject: Any?, source: Class<*>, interfaceClass: Class<*>): Any? {
    if (concreteObject != null) {
        if (WrapperInterface::class.java.isAssignableFrom(concreteObject.javaClass)) {
            return (concreteObject as WrapperInterface).underlyingObject()
        }

        if (!interfaceClass.isAssignableFrom(concreteObject.javaClass)
                && (!interfaceClass.isPrimitive)) {
            if (interfaceClass.isInterface) {
                Log.i("ClassLoader", "ClassLoader ${interfaceClass.classLoader}")
                return Proxy.newProxyInstance(interfaceClass.classLoader, arrayOf(interfaceClass),
                        CommonInvocationHandler(concreteObject, source)
                )
            } else {
                val sourceClass: Class<Any> = concreteObject.javaClass

                val fieldTypes = interfaceClass.declaredFields.map { it.type }.toTypedArray()
                if (concreteObject is ObjectInterface) {
                    val constructor = interfaceClass.getConstructor(*concreteObject.constructorFields())
                    return constructor.newInstance(*concreteObject.fieldValues())
                } else {
                    // Copy each field of the target class from the same-named field of the source object
                    val constructor = interfaceClass.getConstructor(*fieldTypes)
                    // Needs a public constructor whose parameter types follow the target's fields
                    // in getDeclaredFields order, and a same-named field declared on the source's
                    // own class; otherwise reflection throws.
                    return constructor.newInstance(*interfaceClass.declaredFields.map {
                        sourceClass.getDeclaredField(it.name).run {
                            isAccessible = true
                            get(concreteObject)
                        }
                    }.toTypedArray())
                }
            }
        }
    } else {
        return concreteObject
    }
    return concreteObject
}

/**
 * E.g. with inputType CommonCamera$Size, a source proxy whose first interface is CommonCamera, and
 * a target under outermost class T, the suffix $Size is kept and T$Size is loaded from T's loader;
 * int, String and other types outside that outer class return unchanged.
 */
fun getInstanceType(inputType: Class<*>, source: Class<*>, target: Class<*>) = inputType.getOutestEnclosingClass().name.let {
    val c = source.interfaces[0].getOutestEnclosingClass().name
    if (it == c) {
        // Same nested path, loaded under the target's outermost class
        "${target.getOutestEnclosingClass().name}${inputType.name.substring(it.length, inputType.name.length)}".let {
            Log.i("ClassLoader", "ClassLoader ${target.classLoader}")
            target.classLoader!!.loadClass(it)
        }
    } else {
        inputType
    }
}

fun Class<*>.getOutestEnclosingClass(): Class<*> {
    if (enclosingClass == null) return this else return enclosingClass!!.getOutestEnclosingClass()
}

/**
 * With a null instance, calls can reach only static methods of concreteClass.
 */
inline fun <reified TARGET> getStaticInstance(concreteClass: Class<*>) = Proxy.newProxyInstance(TARGET::class.java.classLoader, arrayOf(TARGET::class.java),
        CommonInvocationHandler(null, concreteClass, concreteClass))
        as TARGET
