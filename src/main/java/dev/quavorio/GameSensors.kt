package dev.quavorio

/** Sensor value conversions for games: radians from the rotation sensors to degrees (MappingDispatchCallback). */
object GameSensors {
    @JvmStatic fun toDegrees(rad: Float): Float = Math.toDegrees(rad.toDouble()).toFloat()
}
