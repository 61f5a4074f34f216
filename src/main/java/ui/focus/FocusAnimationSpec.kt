/*
 * Chooses the float animation spec for a transition between focus states and holds a
 * character-table XOR routine. Compose calls the object as a function; invoke delegates to
 * focusSpec, which wraps its choice in a replaceable group.
 */
package ui.focus

import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.Transition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composer

internal object FocusAnimationSpec :
    (Transition.Segment<FocusState>, Composer, Int) -> FiniteAnimationSpec<Float> {

    lateinit var decodeTable: CharArray

    /**
     * XORs each character of [input] with a generated table, built on first use.
     */
    @JvmStatic
    fun xorDecrypt(input: String): String {
        // The table is built once, on the first call, and reused afterwards.
        if (!::decodeTable.isInitialized) {
            // Inputs longer than the table throw on indexing.
            decodeTable = CharArray(32767) // 32767 = 0x7FFF
            var prevValue = 3
            for (index in decodeTable.indices) {
                // Each entry depends on the previous one and its index, and the modulo keeps it in
                // 0 to 62.
                decodeTable[index] = ((prevValue + (prevValue xor index) + 101) % 63).also { prevValue = it }.toChar()
            }
        }
        return input.mapIndexed { index, c -> (decodeTable[index].code xor c.code).toChar() }.joinToString("")
    }

    /**
     * Animation spec for a float animated between focus states.
     */
    fun Transition.Segment<FocusState>.focusSpec(composer: Composer, changed: Int): FiniteAnimationSpec<Float> {
        // Replaceable group around the body, as for a composable lambda
        composer.startReplaceableGroup(-180676009)
        val spec: FiniteAnimationSpec<Float> = when {
            FocusState.Focused isTransitioningTo FocusState.UnfocusedEmpty -> tween(durationMillis = 67, easing = LinearEasing)
            // Runs 83 ms after a 67 ms delay, ending 150 ms after the segment starts.
            FocusState.UnfocusedEmpty isTransitioningTo FocusState.Focused || FocusState.UnfocusedNotEmpty isTransitioningTo FocusState.UnfocusedEmpty -> tween(83, 67, easing = LinearEasing)
            else -> spring()
        }
        composer.endReplaceableGroup()
        return spec
    }

    override fun invoke(segment: Transition.Segment<FocusState>, composer: Composer, changed: Int): FiniteAnimationSpec<Float> {
        return segment.focusSpec(composer, changed)
    }
}
