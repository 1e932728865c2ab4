package fleet.workspace.code.formatter

import fleet.common.document.DocumentEntity
import fleet.common.document.TextDiff
import fleet.kernel.plugins.ContributionPoint
import fleet.kernel.plugins.ContributionScope

/**
 * A contributed formatter; formatDocument is only meant for documents that isApplicable accepts.
 */
interface FleetOnTheFlyFormatter {
  fun isApplicable(document: DocumentEntity): Boolean

  // the diff that formats the document, or null when it needs none
  suspend fun formatDocument(document: DocumentEntity): TextDiff?
}

@ContributionPoint
fun ContributionScope.onTheFlyFormatter(formatter: FleetOnTheFlyFormatter) {
  this.new(OnTheFlyFormatterEntity::class) {
    this.formatter = formatter
  }
}
