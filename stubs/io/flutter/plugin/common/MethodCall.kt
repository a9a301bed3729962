// Stand-in for Flutter's embedding, which no registry serves: only what MainActivity calls.
package io.flutter.plugin.common

/** A call from the Dart side: the method's name and its arguments, a map from name to value. */
class MethodCall(val method: String, private val arguments: Map<String, Any?>) {

    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = arguments[key] as T?
}
