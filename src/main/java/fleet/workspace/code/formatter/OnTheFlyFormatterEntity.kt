/*
 * Database entity holding one contributed on-the-fly formatter.
 */
package fleet.workspace.code.formatter

import com.jetbrains.rhizomedb.LegacyEntity

interface OnTheFlyFormatterEntity : LegacyEntity {
  var formatter: FleetOnTheFlyFormatter
}
