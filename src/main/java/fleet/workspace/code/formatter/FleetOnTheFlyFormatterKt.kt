@file:JvmName("FleetOnTheFlyFormatterKt")

package fleet.workspace.code.formatter

import fleet.kernel.plugins.ContributionPoint
import fleet.kernel.plugins.ContributionScope

@ContributionPoint
fun ContributionScope.onTheFlyFormatter(formatter: FleetOnTheFlyFormatter) {
  this.new(OnTheFlyFormatterEntity::class) {
    this.formatter = formatter
  }
}
