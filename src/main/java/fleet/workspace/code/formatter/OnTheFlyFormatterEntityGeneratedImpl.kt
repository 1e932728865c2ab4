/*
 * Entity class whose formatter property lives in the database, reached through the attribute id
 * stored in its schema.
 */
package fleet.workspace.code.formatter

import com.jetbrains.rhizomedb.impl.BaseEntity
import com.jetbrains.rhizomedb.impl.RTget
import com.jetbrains.rhizomedb.impl.RTset

class OnTheFlyFormatterEntityGeneratedImpl(eid: Int, initialized: Boolean, val entitySchema: OnTheFlyFormatterEntityGeneratedSchema) : BaseEntity(eid, OnTheFlyFormatterEntity::class, initialized), OnTheFlyFormatterEntity {
  /**
   * The getter casts the stored value back to FleetOnTheFlyFormatter.
   */
  override var formatter: FleetOnTheFlyFormatter
      get()      = RTget(this,entitySchema.formatterAttr) as FleetOnTheFlyFormatter
      set(value) = RTset(this,entitySchema.formatterAttr, value)
}
