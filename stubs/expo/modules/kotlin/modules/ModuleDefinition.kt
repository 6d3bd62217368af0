/*
 * ModuleDefinition runs the builder block, and build() freezes the collected functions into a
 * ModuleDefinitionData, which the host then calls by name; each AsyncFunction fills its parameters
 * in order, handing a Promise parameter the host's promise. Unlike Expo's real AsyncFunction, this
 * stub does not check how many arguments arrive: a missing one becomes null and surplus ones are
 * dropped.
 */
@file:Suppress("FunctionName", "UNCHECKED_CAST")

// Stand-in for Expo's module definition DSL (expo-modules-core, not served here): Name,
// AsyncFunction with 0 to 6 typed parameters and OnCreate. The host calls a function by name with
// the arguments JavaScript sent; a Promise parameter is handed the host's promise, otherwise the
// function's result resolves it. Exceptions reach the caller unchanged.
package expo.modules.kotlin.modules

import expo.modules.kotlin.Promise

class AsyncFunction(private val types: List<Class<*>>, private val body: (Array<Any?>) -> Any?) {
    fun call(args: List<Any?>, promise: Promise) {
        val values = arrayOfNulls<Any?>(types.size)
        var next = 0
        for ((index, type) in types.withIndex()) {
            values[index] = if (type == Promise::class.java) promise else convert(args.getOrNull(next++), type)
        }
        val result = body(values)
        if (Promise::class.java !in types) promise.resolve(if (result == Unit) null else result)
    }

    // JavaScript numbers arrive as Double.
    private fun convert(value: Any?, type: Class<*>): Any? = when {
        // Only Int and Double parameters get numbers converted here, while Expo also converts
        // numbers for Long and Float parameters; in this stub such a parameter receives the Double
        // and then fails the cast in the registered lambda.
        value is Number && type == Int::class.java.boxed() -> value.toInt()
        value is Number && type == Double::class.java.boxed() -> value.toDouble()
        else -> value
    }
}

class ModuleDefinitionData(
    val name: String,
    val functions: Map<String, AsyncFunction>,
    val onCreate: (() -> Unit)?
) {
    fun call(function: String, args: List<Any?>, promise: Promise) {
        val entry = functions[function] ?: throw IllegalArgumentException("No function $function in $name")
        entry.call(args, promise)
    }
}


class ModuleDefinitionBuilder {
    private var name = ""
    private var onCreate: (() -> Unit)? = null
    private val functions = LinkedHashMap<String, AsyncFunction>()

    fun Name(name: String) {
        this.name = name
    }

    fun OnCreate(body: () -> Unit) {
        onCreate = body
    }

    @PublishedApi
    internal fun register(name: String, types: List<Class<*>>, body: (Array<Any?>) -> Any?) {
        functions[name] = AsyncFunction(types, body)
    }

    // Not generic, so a lambda without parameters chooses it over the generic overloads.
    fun AsyncFunction(name: String, body: () -> Any?) = register(name, listOf()) { body() }

    inline fun <reified R, reified P0> AsyncFunction(name: String, crossinline body: (P0) -> R) =
        register(name, listOf(P0::class.java.boxed())) { body(it[0] as P0) }

    inline fun <reified R, reified P0, reified P1> AsyncFunction(
        name: String,
        crossinline body: (P0, P1) -> R
    ) = register(name, listOf(P0::class.java.boxed(), P1::class.java.boxed())) { body(it[0] as P0, it[1] as P1) }

    inline fun <reified R, reified P0, reified P1, reified P2> AsyncFunction(
        name: String,
        crossinline body: (P0, P1, P2) -> R
    ) = register(name, listOf(P0::class.java.boxed(), P1::class.java.boxed(), P2::class.java.boxed())) {
        body(it[0] as P0, it[1] as P1, it[2] as P2)
    }

    inline fun <reified R, reified P0, reified P1, reified P2, reified P3> AsyncFunction(
        name: String,
        crossinline body: (P0, P1, P2, P3) -> R
    ) = register(
        name,
        listOf(P0::class.java.boxed(), P1::class.java.boxed(), P2::class.java.boxed(), P3::class.java.boxed())
    ) { body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3) }

    inline fun <reified R, reified P0, reified P1, reified P2, reified P3, reified P4> AsyncFunction(
        name: String,
        crossinline body: (P0, P1, P2, P3, P4) -> R
    ) = register(
        name,
        listOf(
            P0::class.java.boxed(), P1::class.java.boxed(), P2::class.java.boxed(), P3::class.java.boxed(),
            P4::class.java.boxed()
        )
    ) { body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3, it[4] as P4) }

    inline fun <reified R, reified P0, reified P1, reified P2, reified P3, reified P4, reified P5> AsyncFunction(
        name: String,
        crossinline body: (P0, P1, P2, P3, P4, P5) -> R
    ) = register(
        name,
        listOf(
            P0::class.java.boxed(), P1::class.java.boxed(), P2::class.java.boxed(), P3::class.java.boxed(),
            P4::class.java.boxed(), P5::class.java.boxed()
        )
    ) { body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3, it[4] as P4, it[5] as P5) }

    fun build() = ModuleDefinitionData(name, functions, onCreate)
}

@PublishedApi
internal fun Class<*>.boxed(): Class<*> = kotlin.javaObjectType


fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
    ModuleDefinitionBuilder().apply(block).build()
