// Stand-in for the editor's platform: external tools that reformat a file on save.
package fleet.common.code.formatter

import com.jetbrains.rhizomedb.impl.BaseEntity

data class ExternalReformatTool(val command: List<String>)

class ExternalReformatToolEntity : BaseEntity() {
  lateinit var tool: ExternalReformatTool
  var identifier = ""
}
