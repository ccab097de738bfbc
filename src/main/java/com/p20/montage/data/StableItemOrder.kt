/*
 * Moves one list element to a new index, returning the same list for out-of-range or equal
 * indices.
 */
package com.p20.montage.data

object StableItemOrder {
    fun <T> move(items: List<T>, from: Int, to: Int): List<T> {
        if (from !in items.indices || to !in items.indices || from == to) return items
        // Example: [a,b,c] with from=0, to=2 gives [b,c,a].
        return items.toMutableList().apply { add(to, removeAt(from)) }
    }
}
