package pele.js

import java.lang.ref.ReferenceQueue
import java.lang.ref.WeakReference

/**
 * A JS `WeakMap`: keys are compared by identity, so an equal but distinct key is another entry, and
 * an entry does not keep its key alive. Entries whose key was collected are dropped on the next
 * access. Safe for concurrent use.
 */
class WeakIdentityMap<K : Any, V : Any> {
    /** A weak reference that hashes and compares by the identity of its referent. */
    private class Ref(key: Any, queue: ReferenceQueue<Any>?) : WeakReference<Any>(key, queue) {
        /**
         * Kept from construction so the hash holds after the key is collected; the queued ref must
         * still find its entry to be removed.
         */
        val hash = System.identityHashCode(key)

        override fun hashCode(): Int = hash

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Ref || other.hash != hash) return false
            val k = get()
            // A cleared reference equals only itself, so a dead entry is removed through the very
            // ref the queue gives back.
            return k != null && k === other.get()
        }
    }

    private val queue = ReferenceQueue<Any>()
    private val map = HashMap<Ref, V>()

    /** Drops the entries whose keys were collected; callers hold the lock. */
    private fun purge() {
        while (true) {
            val r = queue.poll() ?: return
            map.remove(r)
        }
    }

    operator fun get(key: K): V? = synchronized(map) {
        purge()
        map[Ref(key, null)]
    }

    operator fun set(key: K, value: V) {
        synchronized(map) {
            purge()
            map[Ref(key, queue)] = value
        }
    }
}
