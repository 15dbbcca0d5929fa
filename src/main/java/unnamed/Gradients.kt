/*
 * Supports gradient colour stops. A stop's optional position is a point or percent length,
 * resolved against a reference length, and ColorBlend interpolates ARGB colours. ResolvedColorStop
 * keeps its colour mutable, while its position is fixed.
 */
package unnamed

class ColorStopSpec(@JvmField val color: Int?, @JvmField val position: StopLength?)

class ResolvedColorStop(@JvmField var color: Int?, @JvmField val position: Float?)

enum class LengthUnit {
    POINT,
    PERCENT
}

class StopLength(@JvmField val value: Float, @JvmField val unit: LengthUnit) {
    /** A point length is its value; a percentage is that share of reference. */
    fun resolve(reference: Float): Float {
        return when (unit) {
            LengthUnit.POINT -> value
            // 50 percent of a reference of 200 resolves to 100.
            LengthUnit.PERCENT -> value / 100f * reference
        }
    }
}

object ColorBlend {
    /**
     * Each ARGB channel goes linearly from color1 (ratio 0) to color2 (ratio 1).
     */
    @JvmStatic
    fun blend(color1: Int, color2: Int, ratio: Float): Int {
        var result = 0
        for (shift in intArrayOf(24, 16, 8, 0)) {
            val from = (color1 ushr shift) and 0xFF
            val to = (color2 ushr shift) and 0xFF
            // Each channel is rounded on its own and shifted back into place: blending 0xFF000000
            // and 0xFF0000FF at 0.5 keeps alpha 255 and gives blue round(127.5) = 128, so
            // 0xFF000080.
            result = result or (Math.round(from + (to - from) * ratio) shl shift)
        }
        return result
    }
}
