// Stand-in for the editor's platform: what the navigation RPC APIs pass.
package fleet.protocol.code.navigation

import fleet.api.SourcePosition
import java.util.BitSet

interface NavigationApi {
  enum class Scope { Everything, AllProject, ProjectFiles }
}

data class SymbolPresentation(val presentableText: String?, val icon: String? = null)

data class SymbolDefinition(val location: SourcePosition, val presentation: SymbolPresentation? = null)

data class NavigationReference(val range: IntRange, val definitions: List<SymbolDefinition>)

data class Usage(
  val location: SourcePosition,
  val lineStartOffset: Int,
  val linePreview: String,
  val access: String?,
  val filterResult: BitSet?,
)
