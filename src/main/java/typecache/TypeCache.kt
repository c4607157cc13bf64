/*
 * Memoizes compute per class and type-argument list in two levels (the class's object type maps to
 * a ClassCache, whose map takes projection keys to a Result), so a value or a thrown failure is
 * computed once and replayed.
 */
package typecache

import java.util.concurrent.ConcurrentHashMap
import kotlin.reflect.KClass
import kotlin.reflect.KTypeProjection

/**
 * [KClass] と型引数リストの組ごとに [compute] の結果（成功・失敗の [Result]）をキャッシュする。
 */
class TypeCache(
    val compute: (KClass<*>, List<KTypeProjection>) -> Any?
) : TypeFunction {
    /**
     * [KClass.javaObjectType] を key にしたクラスごとのキャッシュ
     */
    private val cache = ConcurrentHashMap<Class<*>, ClassCache>()

    override fun get(key: KClass<*>, types: List<KTypeProjection>): Result<Any?> {
        val classCacheKey = key.javaObjectType
        var classCache = cache[classCacheKey]

        if( classCache == null ){
            val newClassCache = ClassCache()
            // putIfAbsent returns the entry that won any race, so every thread ends up sharing one
            // ClassCache per class.
            classCache = cache.putIfAbsent(classCacheKey, newClassCache) ?: newClassCache
        }

        val typesKey = types.map(::ProjectionKey)
        val classCacheMap = classCache.map
        return classCacheMap[typesKey] ?: run {
            // 失敗も Result.failure としてキャッシュする
            val result = runCatching {
                compute(key, types)
            }
            // Racing threads may each run compute, but all of them return the first Result stored.
            classCacheMap.putIfAbsent(typesKey, result) ?: result
        }
    }
}
