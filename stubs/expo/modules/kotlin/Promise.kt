// Stand-in for Expo's Promise (expo-modules-core, not served here): the JavaScript promise that
// an AsyncFunction settles. The host hands in its own implementation.
package expo.modules.kotlin

interface Promise {
    fun resolve(value: Any?)

    fun reject(code: String, message: String?, cause: Throwable?)
}
