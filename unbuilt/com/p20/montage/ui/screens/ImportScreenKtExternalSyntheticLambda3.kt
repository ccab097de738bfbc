/*
 * Holds a function and four drag state holders, and adapts an untyped three-argument call into a
 * typed call to importScreenLambda3.
 */
package com.p20.montage.ui.screens

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

class ImportScreenKtExternalSyntheticLambda3(
    val function: (Any) -> Any, 
    val dragFraction: MutableFloatState, 
    val dragOffset: MutableState<*>, 
    val dragActive: MutableState<*>, 
    val dragTarget: MutableState<*>
) : Function3<Any, Any, Any, Any> {
    /**
     * Callers must pass a Float, an Offset and a Float in that order, or the casts throw
     * ClassCastException.
     */
    override fun invoke(value: Any, offset: Any, secondValue: Any): Any {
        return importScreenLambda3(
            function,
            dragFraction,
            dragOffset,
            dragActive,
            dragTarget,
            value as Float,
            offset as Offset,
            secondValue as Float,
        )
    }
}
