/*
 * Tests sharing a reformat-on-save tool and on-the-fly formatting through the workspace formatter
 * API. The private Formatter answers with a fixed applicability and TextDiff, counts its calls,
 * and can run a callback while formatting. format registers the given formatters and the formatter
 * service, creates a document at a.kt, and asks the API to format it. It returns the entity so the
 * text can be read afterwards. The expectations are that the first applicable formatter wins, that
 * nothing runs without one or for an unknown document, and that a result is dropped when the
 * document changed meanwhile.
 */
package fleet.workspace.code.formatter

import com.jetbrains.rhizomedb.byEntityType
import fleet.api.FileDescriptor
import fleet.common.code.formatter.ExternalReformatTool
import fleet.common.code.formatter.ExternalReformatToolEntity
import fleet.common.document.DocumentEntity
import fleet.common.document.TextDiff
import fleet.common.document.applyDiff
import fleet.common.document.mutate
import fleet.kernel.change
import fleet.kernel.plugins.ContributionScope
import fleet.protocol.code.formatter.ImplicitOnTheFlyFormatterApiRemoteApiDescriptorImpl
import fleet.util.UID
import fleet.util.openmap.BoundedOpenMap
import fleet.workspace.code.document
import fleet.workspace.code.workspaceTest
import kotlin.test.Test
import kotlin.test.assertEquals

class FormatterTest {
  /**
   * whileFormatting runs after the call is counted and before the diff is returned, so a test can
   * edit the document while a format is in flight.
   */
  private class Formatter(val applicable: Boolean, val diff: TextDiff, val whileFormatting: () -> Unit = {}) : FleetOnTheFlyFormatter {
    var asked = 0

    override fun isApplicable(document: DocumentEntity) = applicable

    override suspend fun formatDocument(document: DocumentEntity): TextDiff {
      asked++
      whileFormatting()
      return diff
    }
  }

  private suspend fun ContributionScope.format(text: String, vararg formatters: Formatter): DocumentEntity {
    // Formatters are registered in vararg order, which the first-applicable test depends on.
    formatters.forEach { onTheFlyFormatter(it) }
    registerOnTheFlyFormatterService()
    val document = change { document("a.kt", text) }
    workspaceApis.find(ImplicitOnTheFlyFormatterApiRemoteApiDescriptorImpl).formatDocument(FileDescriptor.Document(document.uid))
    return document
  }

  @Test
  fun reformatOnSaveToolIsShared() = workspaceTest { plugin ->
    plugin.registerReformatOnSaveTool(ExternalReformatTool(listOf("fmt")), "fmt")
    // single() also checks that exactly one tool entity was created.
    val entity = byEntityType(ExternalReformatToolEntity::class).single()
    assertEquals(ExternalReformatTool(listOf("fmt")) to "fmt", entity.tool to entity.identifier)
  }

  @Test
  fun onTheFlyFormatterIsAnEntityOfItsGeneratedSchema() = workspaceTest { plugin ->
    val formatter = Formatter(true, TextDiff(0, 0, ""))
    plugin.onTheFlyFormatter(formatter)
    // Formatter is not a data class, so this compares by identity: the entity must hold the very
    // instance passed in.
    assertEquals(formatter, byEntityType(OnTheFlyFormatterEntityGeneratedImpl::class).single().formatter)
  }

  @Test
  fun firstApplicableFormatterFormatsTheDocument() = workspaceTest { plugin ->
    val document = plugin.format("a  =  1", Formatter(false, TextDiff(0, 1, "b")), Formatter(true, TextDiff(1, 2, " ")), Formatter(true, TextDiff(0, 1, "c")))
    assertEquals("a =  1", document.text)
  }

  @Test
  fun nothingIsFormattedWithoutAnApplicableFormatterOrAKnownDocument() = workspaceTest { plugin ->
    assertEquals("a", plugin.format("a", Formatter(false, TextDiff(0, 1, "b"))).text)
    val formatter = Formatter(true, TextDiff(0, 1, "b"))
    plugin.onTheFlyFormatter(formatter)
    // A random UID names no document, so even the applicable formatter registered just above must
    // not be asked.
    plugin.workspaceApis.find(ImplicitOnTheFlyFormatterApiRemoteApiDescriptorImpl).formatDocument(FileDescriptor.Document(UID.random()))
    assertEquals(0, formatter.asked)
  }

  @Test
  fun resultForADocumentChangedWhileFormattingIsDropped() = workspaceTest { plugin ->
    val edit = {
      val document = byEntityType(DocumentEntity::class).single()
      change { document.mutate(this, BoundedOpenMap.empty()) { applyDiff(TextDiff(0, 0, "x")) } }
    }
    // edit finds the one existing document and inserts "x" at offset 0 mid-format. The formatter's
    // diff would have replaced "a" with "b", so the expected "xa" shows the stale diff was
    // discarded.
    assertEquals("xa", plugin.format("a", Formatter(true, TextDiff(0, 1, "b"), edit)).text)
  }
}
