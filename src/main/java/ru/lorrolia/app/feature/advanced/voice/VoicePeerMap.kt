/*
 * Holds one value per remote id in insertion order. keys() and values() return copies, while
 * clear() and retainOnly() return the values they removed.
 */
package ru.lorrolia.app.feature.advanced.voice

/**
 * Peer connections are keyed by remote userId. Every read/write trims the id
 * so surrounding whitespace can never orphan a peer.
 */
class VoicePeerMap<T> {
    private val map = LinkedHashMap<String, T>()

    operator fun get(remoteId: String): T? = map[remoteId.trim()]

    /**
     * Overwrites any earlier value under the same trimmed key and returns the value just stored.
     */
    fun put(remoteId: String, value: T): T {
        val key = remoteId.trim()
        map[key] = value
        return value
    }

    fun remove(remoteId: String): T? = map.remove(remoteId.trim())

    fun keys(): Set<String> = map.keys.toSet()

    fun values(): Collection<T> = map.values.toList()

    val values: Collection<T> get() = values()

    fun size(): Int = map.size

    val size: Int get() = map.size

    /**
     * The values are copied before clearing, so the returned list still holds them afterwards.
     */
    fun clear(): Collection<T> {
        val out = map.values.toList()
        map.clear()
        return out
    }

    /**
     * Removes each entry whose stored, already trimmed key is absent from wanted, and returns
     * those values in insertion order. Ids in wanted are compared as given.
     */
    fun retainOnly(wanted: Set<String>): List<T> {
        val removed = mutableListOf<T>()
        val iterator = map.iterator()
        while (iterator.hasNext()) {
            val entry = iterator.next()
            if (entry.key !in wanted) {
                removed += entry.value
                iterator.remove()
            }
        }
        return removed
    }
}
