package p.niska.reflection

import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method

class CommonStaticInvocationHandler<T>(val concreteClass: Class<T>) : InvocationHandler {
    override fun invoke(proxy: Any?, method: Method, args: Array<out Any?>?): Any? {
        val concreteMethod: Method
        if ((args == null) || (args.size == 0)) {
            concreteMethod = concreteClass.getMethod(method.name)
        } else {
            // Parameter types are used as declared, without mapping, so they must exist unchanged
            // on the concrete class.
            concreteMethod = concreteClass.getMethod(method.name, *method.parameterTypes)
        }
        val result = if (args != null && args.size != 0) {
            concreteMethod.invoke(null, *args)
        } else {
            concreteMethod.invoke(null)
        }
        // The result is converted, so a returned camera comes back as a proxy. A void method gives
        // null.
        return result?.let { getInstance(it, it.javaClass, method.returnType) }
    }
}
