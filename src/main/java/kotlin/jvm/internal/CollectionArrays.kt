/*
 * Extension functions that copy a collection into an array even if its size changes during
 * iteration. size is only a first guess: the array grows by about half when the iterator yields
 * more and is trimmed when it yields fewer. The second function keeps the toArray(T[]) contract:
 * it reuses the caller's array when it is large enough and writes null just after the last
 * element.
 */
@file:JvmName("CollectionArrays")

package kotlin.jvm.internal

private val EMPTY: Array<Any?> = arrayOfNulls(0)

fun Collection<*>.copyToArray(): Array<Any?> {
    var result: Array<Any?>
    val size: Int = size
    if (size == 0) return EMPTY
    val iterator = iterator()
    if (!iterator.hasNext()) return EMPTY
    result = arrayOfNulls(size)
    var i = 0
    while (true) {
        result[i++] = iterator.next()
        if (i >= result.size) {
            if (!iterator.hasNext()) return result
            // check if current capacity is too small:
            var newSize = (i * 3 + 1).ushr(1)
            if (newSize <= i) {
                // overflow
                if (i >= Int.MAX_VALUE - 2) throw OutOfMemoryError()
                newSize = Int.MAX_VALUE - 2
            }
            result = result.copyOf(newSize)
        } else {
            // For example, size reported 5 but only 3 elements were yielded, so copyOf(3) trims
            // the array.
            if (!iterator.hasNext()) return result.copyOf(i)
        }
    }
}


fun <T> Collection<*>.copyToArray(array: Array<T>): Array<T> {
    val size: Int = size
    if (size == 0) {
        // For an empty collection, clearing slot 0 marks the end in the caller's array.
        if (array.isNotEmpty()) (array as Array<Any?>)[0] = null
        return array
    }
    val iterator = iterator()
    if (!iterator.hasNext()) {
        if (array.isNotEmpty()) (array as Array<Any?>)[0] = null
        return array
    }
    // When the caller's array is too small, a new array of the same component type is made by
    // reflection.
    var result: Array<T> = if (size <= array.size) array else java.lang.reflect.Array.newInstance(array.javaClass.componentType!!, size) as Array<T>
    var i = 0
    while (true) {
        result[i++] = iterator.next() as T
        if (i >= result.size) {
            if (!iterator.hasNext()) return result
            // check if current capacity is too small:
            var newSize = (i * 3 + 1).ushr(1)
            if (newSize <= i) {
                // overflow
                if (i >= Int.MAX_VALUE - 2) throw OutOfMemoryError()
                newSize = Int.MAX_VALUE - 2
            }
            result = result.copyOf(newSize) as Array<T>
        } else {
            if (!iterator.hasNext()) {
                // When the caller's array was reused, the slot after the last element is nulled
                // instead of trimming the array.
                if (result === array) {
                    (result as Array<Any?>)[i] = null // null-terminate
                    return result
                }
                return result.copyOf(i) as Array<T>
            }
        }
    }
}
