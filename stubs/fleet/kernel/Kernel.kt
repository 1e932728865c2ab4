// Stand-in for the editor's platform: the kernel's changes, references and lookups on the entity store.
package fleet.kernel

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.DbContext
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.exists
import fleet.util.UID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlin.reflect.KClass

// runs the block and then signals the change to the reactive queries
fun <T> change(block: ChangeScope.() -> T): T {
  val result = ChangeScope().block()
  DbContext.threadBound.changes.value++
  return result
}

fun <T : Entity> ChangeScope.newShared(type: KClass<T>, init: T.() -> Unit): T = new(type, init)

fun byUidOrNull(uid: UID): Any? = DbContext.threadBound.entities.firstOrNull { it.uid == uid }

inline fun <reified T : Entity> UID.byUidOrNull(): T? = byUidOrNull(this) as? T

class DurableRef<T : Entity>(private val entity: T) {
  fun derefOrNull(): T? = entity.takeIf { it.exists() }
  fun deref(): T = derefOrNull() ?: error("entity ${entity.uid} is gone")
}

fun <T : Entity> T.ref(): DurableRef<T> = DurableRef(this)

suspend fun <T> withEntities(vararg entities: Any, body: suspend CoroutineScope.() -> T): T = coroutineScope { body() }
