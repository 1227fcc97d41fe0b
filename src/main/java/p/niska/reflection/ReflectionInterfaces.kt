package p.niska.reflection

/**
 * A value that stands for another object: proxies made by CommonInvocationHandler answer
 * underlyingObject with the instance they forward to, and getInstance unwraps them with it.
 */
interface WrapperInterface {
    fun underlyingObject(): Any?
}

/** An interface that mirrors a class reached by reflection; its proxies wrap an instance of that class. */
interface ClassInterface : WrapperInterface

/**
 * A value rebuilt in the wrapped class's namespace: getInstance calls the target's constructor taking
 * constructorFields with fieldValues.
 */
interface ObjectInterface {
    fun constructorFields(): Array<Class<*>>
    fun fieldValues(): Array<Any?>
}

/** A callback interface of ours that a wrapped class's listener is proxied to. */
interface InterfaceInterface
