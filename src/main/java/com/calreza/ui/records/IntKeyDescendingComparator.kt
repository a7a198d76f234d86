package com.calreza.ui.records

// Orders map entries by their integer key, highest first.
class IntKeyDescendingComparator<T> :
    Comparator<Map.Entry<Int, T>> {
    override fun compare(a: Map.Entry<Int, T>, b: Map.Entry<Int, T>): Int =
        b.key.compareTo(a.key)
}
