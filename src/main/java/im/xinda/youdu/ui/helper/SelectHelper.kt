/*
 * Contract for selecting and removing keys and for querying each key's state.
 */
package im.xinda.youdu.ui.helper

interface SelectHelper<T> {
    fun contain(key: T): Type
    fun onRemove(key: T) : Boolean
    fun onSelect(key: T) : Boolean
    enum class Type {
        No,
        Selected,
        Fix
    }
}
