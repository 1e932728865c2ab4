/*
 * Registers an external reformat-on-save tool under a string identifier by creating a shared
 * ExternalReformatToolEntity that holds both values.
 */
package fleet.workspace.code.formatter

import fleet.common.code.formatter.ExternalReformatTool
import fleet.common.code.formatter.ExternalReformatToolEntity
import fleet.kernel.newShared
import fleet.kernel.plugins.ContributionPoint
import fleet.kernel.plugins.ContributionScope

@ContributionPoint
fun ContributionScope.registerReformatOnSaveTool(tool: ExternalReformatTool, identifier: String) {
  newShared(ExternalReformatToolEntity::class) {
    this.tool = tool
    this.identifier = identifier
  }
}
