/*
 * Starts a workspace with settings, formatting and navigation services, writes four in-memory
 * documents into it, and prints what each service produces. Every database write goes through
 * change. Results arrive asynchronously, so the code waits for them in one of two ways: it polls
 * with until, or, for navigation, show watches database changes until a place collection reports
 * enough finished runs. At the end the child coroutines are cancelled, because runBlocking waits
 * for its children before main can return.
 */
package fleet.workspace.code.example

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.DbContext
import com.jetbrains.rhizomedb.byEntityType
import fleet.api.FileDescriptor
import fleet.api.SourcePosition
import fleet.common.code.daemon.RecordingDaemonService
import fleet.common.code.daemon.SharedDaemonSettings
import fleet.common.code.formatter.ExternalReformatTool
import fleet.common.code.formatter.ExternalReformatToolEntity
import fleet.common.code.navigation.WordNavigationBackend
import fleet.common.code.navigation.WorkspaceNavigationApiRemoteApiDescriptorImpl
import fleet.common.document.DocumentEntity
import fleet.common.document.EditorVisibleTextRange
import fleet.common.document.TextDiff
import fleet.common.places.DefaultFilterStateEntity
import fleet.common.places.PlaceCollectionEntity
import fleet.common.places.PlacesFindScope
import fleet.common.user.UserEntity
import fleet.common.util.getFileOrDirectory
import fleet.kernel.DurableRef
import fleet.kernel.change
import fleet.kernel.plugins.startWorkspace
import fleet.kernel.ref
import fleet.protocol.code.formatter.ImplicitOnTheFlyFormatterApiRemoteApiDescriptorImpl
import fleet.protocol.code.navigation.SymbolDefinition
import fleet.protocol.code.navigation.SymbolPresentation
import fleet.workspace.code.daemon.workspaceSettingsWorker
import fleet.workspace.code.formatter.FleetOnTheFlyFormatter
import fleet.workspace.code.formatter.onTheFlyFormatter
import fleet.workspace.code.formatter.registerOnTheFlyFormatterService
import fleet.workspace.code.formatter.registerReformatOnSaveTool
import fleet.workspace.code.navigation.registerPlacesService
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

private val SHAPES = """
  |interface Shape {
  |  fun area(): Double
  |}
  |
  |class Circle : Shape {
  |  val radius: Double = 1.0
  |}
  |
  |class Square : Shape {
  |}
  |""".trimMargin()

private val MAIN = "fun main() {   \n  val shape: Shape = Circle()\n  // a Shape is drawn here  \n  println(shape.area())\n}\n"

// strips the spaces at the ends of lines: the diff replaces the part between the common start and end
private object TrailingSpacesFormatter : FleetOnTheFlyFormatter {
  /**
   * A null path compares null with true, which is false, so documents without a path are never
   * formatted.
   */
  override fun isApplicable(document: DocumentEntity) = document.path?.endsWith(".kt") == true

  override suspend fun formatDocument(document: DocumentEntity): TextDiff? {
    val text = document.text
    // lines() splits on every line break, including "\r\n". A trailing "\n" yields a final empty
    // line, so the closing newline survives the join.
    val formatted = text.lines().joinToString("\n") { it.trimEnd() }
    // Null signals that there is nothing to change.
    if (formatted == text) return null
    val start = text.commonPrefixWith(formatted).length
    // end is what remains of the shorter text after the shared start, so the suffix search cannot
    // reach back into the prefix. For "ab " against "ab", start is 2 and end is 0, giving a diff
    // at 2 that removes 1 character and inserts "".
    val end = minOf(text.length, formatted.length) - start
    val common = text.takeLast(end).commonSuffixWith(formatted.takeLast(end)).length
    // For MAIN, the text has 101 characters and 96 after trimming. The shared start is "fun main()
    // {" (12 characters) and the shared end is the last 27 characters, from the newline before
    // println. The diff therefore replaces 62 old characters at 12 with 57 new ones.
    return TextDiff(start, text.length - start - common, formatted.substring(start, formatted.length - common))
  }
}

/**
 * Because this is a ChangeScope extension, it can only be called inside change.
 */
private fun ChangeScope.document(path: String?, text: String) = new(DocumentEntity::class) {
  this.path = path
  this.text = text
}

/**
 * The offset is the first occurrence of word, and indexOf gives -1 when word is absent. For
 * example, shapes.at("Shape") gives 10, inside "interface Shape".
 */
private fun DocumentEntity.at(word: String) = SourcePosition(FileDescriptor.Document(uid), text.indexOf(word))

/**
 * Falls back to the label when getFileOrDirectory gives null.
 */
private fun SourcePosition.fileName() = getFileOrDirectory() ?: "(no file)"

/**
 * Checks the condition every millisecond; withTimeout throws if it still fails after 5000 ms.
 */
private suspend fun until(condition: () -> Boolean) = withTimeout(5000) { while (!condition()) delay(1) }

private suspend fun show(title: String, ref: DurableRef<PlaceCollectionEntity>, runs: Int = 1) {
  val collection = ref.deref()
  // Suspends until a database change leaves the collection with at least runs finished runs.
  DbContext.threadBound.changes.first { collection.finishedRuns >= runs }
  println("$title: ${collection.subject}${if (collection.hasIndexingService) " (a service is still indexing)" else ""}")
  collection.targets.forEach { println("  target ${it.presentableText}") }
  collection.places.forEach { place ->
    val filters = place.filters.orEmpty().filterNotNull().joinToString { "${it.name} filter ${if (it.active) "on" else "off"}" }
    // A place's description replaces its line preview and filter list when the description is
    // present.
    println("  ${place.location.fileName()}@${place.location.offset} ${place.description ?: "${place.linePreview} $filters"}")
  }
}

fun main() = runBlocking {
  val plugin = startWorkspace()
  plugin.workspaceSettingsWorker()
  plugin.registerReformatOnSaveTool(ExternalReformatTool(listOf("ktfmt", "--kotlinlang-style")), "ktfmt")
  plugin.onTheFlyFormatter(TrailingSpacesFormatter)
  plugin.registerOnTheFlyFormatterService()
  plugin.registerPlacesService()

  // Both recording daemons share the same settings, so each one should receive the same entries.
  val daemons = change { List(2) { new(RecordingDaemonService::class) {} } }
  // Only the first two of the four documents are kept in variables; the other two exist only in
  // the database.
  val (shapes, main) = change {
    listOf(document("src/Shapes.kt", SHAPES), document("src/Main.kt", MAIN), document("lib/Render.kt", "fun render(shape: Shape) = shape.area()\n"),
           document(null, "val scratch: Shape\n"))
  }
  // Two separate settings entities target main, one enabling usages and one enabling hints.
  change {
    new(SharedDaemonSettings::class) { document = main; enableUsages = true }
    new(SharedDaemonSettings::class) { document = main; enableHints = true }
    new(EditorVisibleTextRange::class) { document = main; visibleTextRange = 0..40 }
    new(DefaultFilterStateEntity::class) { name = "comment"; active = true }
    new(WordNavigationBackend::class) {}
    new(WordNavigationBackend::class) { indexing = true }
  }
  fun printDaemons() = daemons.forEachIndexed { i, daemon ->
    byEntityType(DocumentEntity::class).forEach { document ->
      daemon.received[document.uid]?.let { println("daemon $i got for ${document.path}: $it") }
    }
  }
  // Waits until each daemon holds 3 received entries.
  until { daemons.all { it.received.size == 3 } }
  printDaemons()
  change { new(SharedDaemonSettings::class) { document = main; enableRun = true } }
  // Waits until each daemon's entry for main shows run enabled, which happens only after the third
  // settings entity is seen.
  until { daemons.all { it.received[main.uid]!!.first.enableRun } }
  println("after a third settings entity enables run:")
  printDaemons()

  byEntityType(ExternalReformatToolEntity::class).forEach { println("reformat-on-save tool ${it.identifier}: ${it.tool}") }

  // The formatter service is reached through the workspace API registry rather than by calling
  // TrailingSpacesFormatter directly.
  plugin.workspaceApis.find(ImplicitOnTheFlyFormatterApiRemoteApiDescriptorImpl).formatDocument(FileDescriptor.Document(main.uid))
  println("formatted src/Main.kt:\n${main.text}")

  val navigation = plugin.workspaceApis.find(WorkspaceNavigationApiRemoteApiDescriptorImpl)
  // Each find call takes this user reference.
  val user = change { new(UserEntity::class) {} }.ref()
  show("definition of Circle", navigation.findDefinition(main.at("Circle"), user))
  show("definition of Double", navigation.findDefinition(shapes.at("Double"), user))
  show("type definition of shape", navigation.findTypeDefinition(main.at("shape"), user))
  val usages = navigation.findUsages(shapes.at("Shape"), user)
  show("usages of Shape", usages)
  // The scope change reuses the same collection, so show waits for a second finished run.
  navigation.updateSearchScope(PlacesFindScope.ProjectFiles, usages)
  show("usages of Shape in project files", usages, runs = 2)
  // Hyperlink references come back directly as a list, not as a place collection, so they are
  // printed without show.
  navigation.findHyperlinkReferences(main.at("Circle")).forEach { reference ->
    println("hyperlink at ${reference.range} to ${reference.definitions.map { "${it.location.fileName()}@${it.location.offset}" }}")
  }
  show("sub-symbols of Shape", navigation.findSubSymbols(shapes.at("Shape"), user))
  show("super-symbols of Circle", navigation.findSuperSymbols(shapes.at("Circle"), user))
  // These positions use file addresses instead of document uids, and only the first one carries a
  // presentation.
  val bookmarks = listOf(SymbolDefinition(SourcePosition(FileDescriptor.Address("src/Shapes.kt"), 0), SymbolPresentation("interface Shape")),
                         SymbolDefinition(SourcePosition(FileDescriptor.Address("lib/Render.kt"), 4)))
  show("precomputed symbols", navigation.findPrecomputedSymbols(main.at("main"), "bookmarks", bookmarks, user))
  coroutineContext.cancelChildren()
}
