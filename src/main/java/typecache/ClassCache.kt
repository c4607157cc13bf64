package typecache

import java.util.concurrent.ConcurrentHashMap

/**
 * 1 クラス分のキャッシュ。型引数リストの key から [Result] へ
 */
class ClassCache {
    val map = ConcurrentHashMap<List<ProjectionKey>, Result<Any?>>()
}
