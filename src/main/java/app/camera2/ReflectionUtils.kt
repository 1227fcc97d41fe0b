/*
 * Reflection helpers on Class and Any. They give a text dump of a class's declared members and
 * call methods and constructors chosen by the runtime classes of the given arguments.
 */
package app.camera2

import android.util.Log
import java.lang.reflect.InvocationTargetException

/**
 * Lists the class name, then tab-indented fields as name:type and methods as
 * name(params,):returnType. Nested classes are dumped one level deep only.
 */
fun Class<*>.dumpClass(dumpChildren: Boolean = true): String {
    val builder = StringBuilder()
    builder.append(this.name).append("\n")

    for (field in declaredFields) {
        builder.append("\t\t").append(field.name).append(":").append(field.type.name).append("\n")
    }
    for (method in declaredMethods) {
        builder.append("\t\t").append(method.name).append("(")
        for (parameterType in method.parameterTypes) {
            builder.append(parameterType.name).append(",")
        }
        builder.append("):").append(method.returnType.name).append("\n")
    }
    if (dumpChildren) {
        for (child in declaredClasses) {
            builder.append("\t\t").append(child.name).append(child.dumpClass(false)).append("\n")
        }
    }
    return builder.toString()
}

@Throws(IllegalAccessException::class, NoSuchMethodException::class, InvocationTargetException::class)
fun Any.callMethod(name: String, vararg objects: Any): Any? {
    val clazz: Class<out Any> = javaClass
    // Boxed arguments are matched against primitive parameter types where possible
    val args = objects.map {
        // For example, an Int argument looks up an int parameter, so a method declared with
        // Integer is not found.
        it::class.javaPrimitiveType ?: it.javaClass
    }.toTypedArray()
    Log.i("callMethod", "callMethod $objects s$args")
    return clazz.getMethod(name, *args).invoke(this, *objects)
}

@Throws(
    IllegalAccessException::class,
    InstantiationException::class,
    NoSuchMethodException::class,
    InvocationTargetException::class
)
fun <V> Class<*>.construct(vararg objects: Any): V {
    // With no arguments, newInstance uses the public no-argument constructor.
    if (objects.isEmpty()) {
        return newInstance() as V
    }
    // Uses the exact boxed classes, so a constructor taking int or a supertype of the argument is
    // not matched.
    val args = objects.map {
        it::class.java
    }.toTypedArray()
    return getConstructor(*args).newInstance(*objects) as V
}

@Throws(IllegalAccessException::class, NoSuchMethodException::class, InvocationTargetException::class)
fun <V> Class<*>.callStaticMethod(name: String, vararg objects: Any): V {
    val args = objects.map {
        it::class.java
    }.toTypedArray()
    // Invokes with a null receiver, so the target method must be static.
    return if (objects.isNotEmpty()) getMethod(name, *args).invoke(
        null,
        *objects
    ) as V else getMethod(name).invoke(null) as V
}
