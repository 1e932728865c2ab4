// Stand-in for the editor's platform: the entity database's runtime for generated entity schemas.
package com.jetbrains.rhizomedb.impl

import com.jetbrains.rhizomedb.DbContext
import com.jetbrains.rhizomedb.Entity
import fleet.util.UID
import kotlin.reflect.KClass
import kotlin.reflect.KProperty
import kotlin.reflect.KProperty1

open class BaseEntity(
  override val eid: Int = DbContext.threadBound.nextId++,
  entityType: KClass<*>? = null,
  initialized: Boolean = true,
) : Entity {
  override val uid: UID = UID.random()
}

interface EntityFactory {
  fun create(eid: Int, initialized: Boolean): Entity
}

interface SchemaRegistrar {
  fun SchemaBuilder.registerSchema(): EntityFactory
}

class SchemaBuilder(val db: DbContext) {
  val attributes = HashMap<String, Int>()
}

class RTSchemaConstructor(
  val indexFulltext: Boolean,
  val key: Boolean,
  val uniqueValue: Boolean,
  val indexAvet: Boolean,
  val indexVaet: Boolean,
  val required: Boolean,
  val persisted: Boolean,
  val scopeLocal: Boolean,
)

// supertypes come from the JVM class of the entity here
fun RTsuperclass(builder: SchemaBuilder, superclass: KClass<*>) = Unit

fun RTfindAttribute(builder: SchemaBuilder, property: KProperty<*>): Int? = builder.attributes[property.name]

fun RTaddPropertyToAttribute(builder: SchemaBuilder, attribute: Int, property: KProperty<*>) {
  builder.attributes[property.name] = attribute
}

fun RTdeclareAttribute_fnNvajE(builder: SchemaBuilder, property: KProperty<*>, ident: String, schema: RTSchemaConstructor) {
  builder.attributes.getOrPut(property.name) { builder.db.nextId++ }
}

fun RTget(entity: Entity, attribute: Long): Any? = DbContext.threadBound.values[entity.eid to attribute]

fun RTset(entity: Entity, attribute: Long, value: Any?) {
  DbContext.threadBound.values[entity.eid to attribute] = value
}

fun <E : Entity, V> lookupImpl(db: DbContext, property: KProperty1<E, V>, value: V, type: KClass<E>): List<E> =
  db.entities.filterIsInstance(type.java).filter { property.get(it) == value }
