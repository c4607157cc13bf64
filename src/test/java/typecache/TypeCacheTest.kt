/*
 * Tests TypeCache with a lambda that records every class it is asked for, so calls.size counts
 * real computations. Nothing::class makes the lambda throw, which yields a failure Result. Each
 * test gets a fresh cache and a fresh call list.
 */
package typecache

import kotlin.reflect.KClass
import kotlin.reflect.KTypeProjection
import kotlin.reflect.typeOf
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

class TypeCacheTest {
    private val calls = mutableListOf<KClass<*>>()
    private val cache = TypeCache { key, types ->
        calls += key
        if (key == Nothing::class) error("no value") else "$key$types"
    }
    private val strings = listOf(KTypeProjection.invariant(typeOf<String>()))

    @Test
    fun computesOncePerClassAndTypes() {
        val first = cache.get(List::class, strings).getOrNull()
        // The same Result instance comes back, not a recomputed equal value.
        assertSame(first, cache.get(List::class, strings).getOrNull())
        assertEquals(1, calls.size)
        cache.get(List::class, listOf(KTypeProjection.invariant(typeOf<Int>())))
        assertEquals(2, calls.size)
    }

    @Test
    fun failureIsReplayedWithoutRecomputing() {
        // The cached failure replays the very same Throwable.
        val failure = cache.get(Nothing::class, strings).exceptionOrNull()!!
        assertSame(failure, cache.get(Nothing::class, strings).exceptionOrNull())
        assertEquals(1, calls.size)
    }

    @Test
    fun primitiveAndBoxedClassShareOneEntry() {
        // Int::class and Integer::class land on one entry, so the lambda runs once.
        cache.get(Int::class, emptyList())
        cache.get(Integer::class, emptyList())
        assertEquals(1, calls.size)
    }
}
