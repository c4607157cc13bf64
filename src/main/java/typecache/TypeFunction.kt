/*
 * Maps a class and its type-argument projections to a success or failure Result.
 */
package typecache

import kotlin.reflect.KClass
import kotlin.reflect.KTypeProjection

/**
 * クラスと型引数リストから値（成功・失敗の [Result]）を返す関数
 */
interface TypeFunction {
    fun get(key: KClass<*>, types: List<KTypeProjection>): Result<Any?>
}
