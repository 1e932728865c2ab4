package fleet.workspace.code.navigation

import fleet.api.SourcePosition
import fleet.common.document.DocumentEntity
import fleet.common.document.LocalAnchor
import kotlinx.coroutines.CoroutineScope

// Resolves the anchor's current offset into a source position within the document.
internal class WorkspaceNavigationApiImplPreservedPositionClosure3x1(
  private val document: DocumentEntity,
  private val anchor: LocalAnchor
) : suspend (CoroutineScope) -> SourcePosition {
  /**
   * The offset is passed as a lambda over the anchor, so it is read whenever SourcePosition calls
   * it, not fixed here.
   */
  override suspend fun invoke(scope: CoroutineScope): SourcePosition =
    fleet.common.document.SourcePosition(document) { anchor.offset }
}
