// Stand-in for the Flutter BinaryMessenger: method calls travel as objects, not encoded bytes.
package io.flutter.plugin.common

interface BinaryMessenger {
    fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?)
    fun send(channel: String, call: MethodCall, reply: MethodChannel.Result)
}
