/*
 * Builds the database schema for OnTheFlyFormatterEntity. It declares the supertypes, binds and
 * declares the formatter attribute, and returns a factory carrying that attribute's id.
 */
package fleet.workspace.code.formatter

import com.jetbrains.rhizomedb.LegacyEntity
import com.jetbrains.rhizomedb.impl.EntityFactory
import com.jetbrains.rhizomedb.impl.RTaddPropertyToAttribute
import com.jetbrains.rhizomedb.impl.RTdeclareAttribute_fnNvajE
import com.jetbrains.rhizomedb.impl.RTfindAttribute
import com.jetbrains.rhizomedb.impl.RTSchemaConstructor
import com.jetbrains.rhizomedb.impl.RTsuperclass
import com.jetbrains.rhizomedb.impl.SchemaBuilder
import com.jetbrains.rhizomedb.impl.SchemaRegistrar

object OnTheFlyFormatterEntityGeneratedRegistrar : SchemaRegistrar {
  override fun SchemaBuilder.registerSchema(): EntityFactory {
    RTsuperclass(this,LegacyEntity::class)
    RTsuperclass(this,OnTheFlyFormatterEntity::class)
    // If a formatter attribute already exists, the property is attached to it as well.
    RTfindAttribute(this,OnTheFlyFormatterEntity::formatter)?.also { RTaddPropertyToAttribute(this,it,OnTheFlyFormatterEntity::formatter) }
    // The attribute is persisted and optional, and it is neither a key, unique nor indexed.
    RTdeclareAttribute_fnNvajE(this,OnTheFlyFormatterEntity::formatter,"fleet.workspace.code.formatter.OnTheFlyFormatterEntity/formatter",RTSchemaConstructor(indexFulltext=false,key=false,uniqueValue=false,indexAvet=false,indexVaet=false,required=false,persisted=true,scopeLocal=false))
    // The non-null assertion relies on the declaration above.
    return OnTheFlyFormatterEntityGeneratedSchema(RTfindAttribute(this,OnTheFlyFormatterEntity::formatter)!!.toLong())
  }
}
