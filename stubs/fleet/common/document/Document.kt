// Stand-in for the editor's platform: open documents, their edits and anchors, and the editors' visible ranges.
package fleet.common.document

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.impl.BaseEntity
import fleet.api.FileDescriptor
import fleet.util.UID
import fleet.util.openmap.BoundedOpenMap

class DocumentEntity : BaseEntity() {
  var text = ""
  var path: String? = null
  var version = 0L
  val anchors = mutableListOf<LocalAnchor>()

  companion object : EntityType<DocumentEntity>(DocumentEntity::class)
}

class EditorVisibleTextRange : BaseEntity() {
  lateinit var document: DocumentEntity
  var visibleTextRange = IntRange.EMPTY
}

class LocalAnchor(var offset: Int)

// replaces [length] characters at [offset] with [text]
data class TextDiff(val offset: Int, val length: Int, val text: String)

val DocumentEntity.location: String? get() = path

val DocumentEntity.timestamp: Long get() = version

fun FileDescriptor.documentIdOrFail(): UID = (this as? FileDescriptor.Document)?.documentId ?: error("$this is not a document")

// documents here are always open on the workspace that is asked
fun FileDescriptor.Document.validate() = Unit

fun DocumentEntity.mutate(changeScope: ChangeScope, meta: BoundedOpenMap, block: DocumentEntity.() -> Unit) {
  block()
  version++
}

// edits the text and moves the anchors at or after the edit
fun DocumentEntity.applyDiff(diff: TextDiff) {
  text = text.replaceRange(diff.offset, diff.offset + diff.length, diff.text)
  anchors.filter { it.offset >= diff.offset }.forEach { it.offset = maxOf(diff.offset, it.offset - diff.length) + diff.text.length }
}

fun ChangeScope.createAnchor(document: DocumentEntity, offset: Int): LocalAnchor = LocalAnchor(offset).also { document.anchors.add(it) }

fun SourcePosition(document: DocumentEntity, offset: () -> Int): fleet.api.SourcePosition =
  fleet.api.SourcePosition(FileDescriptor.Document(document.uid), offset())
