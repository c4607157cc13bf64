package typecache

import kotlin.reflect.KTypeProjection

/**
 * [KTypeProjection] 1 つから作る map の key。projection が等しければ等しい
 */
data class ProjectionKey(val projection: KTypeProjection)
