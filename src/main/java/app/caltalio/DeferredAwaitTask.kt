/*
 * Invoking suspends until the wrapped Deferred completes, then returns its value.
 */
package app.caltalio

import kotlinx.coroutines.Deferred

class DeferredAwaitTask<T>(private val deferred: Deferred<T>) {
    suspend operator fun invoke(): T {
        return deferred.await()
    }
}
