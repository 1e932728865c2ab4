/*
 * Entity factory whose instances read and write formatter through the attribute id it carries.
 */
package fleet.workspace.code.formatter

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.impl.EntityFactory

class OnTheFlyFormatterEntityGeneratedSchema(val formatterAttr: Long) : EntityFactory { override fun create(eid: Int, initialized: Boolean): Entity = OnTheFlyFormatterEntityGeneratedImpl(eid, initialized, this) }
