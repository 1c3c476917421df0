// Stand-in for the Flutter engine's JNI bridge: the engine is a host program this build does not have.
package io.flutter.embedding.engine

/**
 * No members here, unlike Flutter's FlutterJNI with its native engine calls.
 */
class FlutterJNI
