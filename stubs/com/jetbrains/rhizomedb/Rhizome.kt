// Stand-in for the editor's platform: the entity database, one in-memory store on the host's coroutine scope.
package com.jetbrains.rhizomedb

import com.jetbrains.rhizomedb.impl.EntityFactory
import com.jetbrains.rhizomedb.impl.SchemaBuilder
import com.jetbrains.rhizomedb.impl.SchemaRegistrar
import com.jetbrains.rhizomedb.impl.lookupImpl
import fleet.util.UID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlin.reflect.KClass
import kotlin.reflect.KProperty1

interface Entity {
  val eid: Int
  val uid: UID
}

interface LegacyEntity : Entity

open class EntityType<E : Entity>(val entityClass: KClass<E>)

class DbContext(val scope: CoroutineScope) {
  val impl: DbContext get() = this
  val entities = mutableListOf<Entity>()
  val values = HashMap<Pair<Int, Long>, Any?>()
  val factories = HashMap<KClass<*>, EntityFactory>()
  var nextId = 1

  // bumped after every change; reactive queries evaluate again on each value
  val changes = MutableStateFlow(0)

  companion object {
    lateinit var threadBound: DbContext
  }
}

open class ChangeScope {
  // a type with a generated registrar is built by its schema, any other by its no-argument constructor
  fun <T : Entity> new(type: KClass<T>, init: T.() -> Unit): T {
    val db = DbContext.threadBound
    val registrar = runCatching { Class.forName(type.java.name + "GeneratedRegistrar") }.getOrNull()
    val entity = if (registrar == null) type.java.getDeclaredConstructor().newInstance()
    else {
      val factory = db.factories.getOrPut(type) {
        with(registrar.getField("INSTANCE").get(null) as SchemaRegistrar) { SchemaBuilder(db).registerSchema() }
      }
      type.java.cast(factory.create(db.nextId++, false))
    }
    entity.init()
    db.entities.add(entity)
    return entity
  }
}

fun <E : Any> byEntityType(type: KClass<E>): List<E> = DbContext.threadBound.entities.filterIsInstance(type.java)

inline fun <reified E : Entity, V> lookup(property: KProperty1<E, V>, value: V): List<E> =
  lookupImpl(DbContext.threadBound, property, value, E::class)

inline fun <reified E : Entity, V> lookupOne(property: KProperty1<E, V>, value: V): E? = lookup(property, value).firstOrNull()

fun Entity.exists(): Boolean = this in DbContext.threadBound.entities
