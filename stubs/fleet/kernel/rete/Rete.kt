// Stand-in for the editor's platform: reactive queries over the entity store, evaluated again after every change.
package fleet.kernel.rete

import com.jetbrains.rhizomedb.DbContext
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.byEntityType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

class Query<T>(val evaluate: () -> Set<T>)

fun <E : Entity> each(type: EntityType<E>): Query<E> = Query { byEntityType(type.entityClass).toSet() }

inline fun <reified E : Entity> each(): Query<E> = Query { byEntityType(E::class).toSet() }

fun <T, R : Any> Query<T>.mapNotNull(transform: (T) -> R?): Query<R> = Query { evaluate().mapNotNullTo(LinkedHashSet(), transform) }

fun <A, B> Query<A>.product(other: Query<B>): Query<Pair<A, B>> =
  Query { evaluate().flatMapTo(LinkedHashSet()) { a -> other.evaluate().map { a to it } } }

// launches the body for each new tuple and cancels the body of a tuple that is gone
suspend fun <T> Query<T>.launchOnEach(body: suspend CoroutineScope.(T) -> Unit): Unit = coroutineScope {
  val running = HashMap<T, Job>()
  DbContext.threadBound.changes.collect {
    val tuples = evaluate()
    running.keys.filter { it !in tuples }.forEach { running.remove(it)?.cancel() }
    tuples.forEach { tuple -> running.getOrPut(tuple) { launch { body(tuple) } } }
  }
}
