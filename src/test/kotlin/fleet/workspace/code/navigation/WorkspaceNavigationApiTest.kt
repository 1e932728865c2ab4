/*
 * Exercises the workspace navigation API against a word-matching backend over one document of
 * shape declarations. Each test sets up a workspace through navigationTest, queries the API at a
 * word of that document, and reads the resulting place collection once its background run has
 * finished. The queries cover definitions, type definitions, usages, hierarchies, hyperlinks and
 * precomputed symbols. Expectations include the places returned and their descriptions, previews
 * and offsets, the fallback from definitions to usages, and the indexing flag. They also cover
 * tracking a position across an edit, usage filters seeded from default filter states, and
 * rerunning on a new search scope.
 */
package fleet.workspace.code.navigation

import fleet.api.FileDescriptor
import fleet.api.SourcePosition
import fleet.common.code.navigation.WordNavigationBackend
import fleet.common.code.navigation.WorkspaceNavigationApi
import fleet.common.code.navigation.WorkspaceNavigationApiRemoteApiDescriptorImpl
import fleet.common.document.DocumentEntity
import fleet.common.document.TextDiff
import fleet.common.document.applyDiff
import fleet.common.document.mutate
import fleet.common.places.DefaultFilterStateEntity
import fleet.common.places.PlaceCollectionEntity
import fleet.common.places.PlacesFindScope
import fleet.common.user.UserEntity
import fleet.kernel.DurableRef
import fleet.kernel.change
import fleet.kernel.ref
import fleet.protocol.code.navigation.SymbolDefinition
import fleet.protocol.code.navigation.SymbolPresentation
import fleet.util.openmap.BoundedOpenMap
import fleet.workspace.code.at
import fleet.workspace.code.document
import fleet.workspace.code.finished
import fleet.workspace.code.workspaceTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs

class WorkspaceNavigationApiTest {
  /**
   * The tests derive offsets with indexOf on this text, so reordering it moves them; the two "//
   * Circle" lines, one indented, supply usages on comment lines.
   */
  private val shapes = "interface Shape\nclass Circle : Shape\nclass Square : Shape\nval c: Circle = Circle()\ndraw(c)\n// Circle\n  // Circle\n"

  private class Navigation(val api: WorkspaceNavigationApi, val user: DurableRef<UserEntity>, val document: DocumentEntity)

  // a workspace with the places service, a backend (and one more that is still indexing) and the shapes document
  private fun navigationTest(indexingBackend: Boolean = false, body: suspend Navigation.() -> Unit) = workspaceTest { plugin ->
    plugin.registerPlacesService()
    val navigation = change {
      new(WordNavigationBackend::class) {}
      // The second backend is created after the ready one, and only when asked for.
      if (indexingBackend) new(WordNavigationBackend::class) { indexing = true }
      // The user is handed over as a durable reference because every collection-returning API
      // method takes the owner that way.
      Navigation(plugin.workspaceApis.find(WorkspaceNavigationApiRemoteApiDescriptorImpl), new(UserEntity::class) {}.ref(), document("src/Shapes.kt", shapes))
    }
    navigation.body()
  }

  private fun PlaceCollectionEntity.descriptions() = places.map { it.description }

  @Test
  fun placesApiIsRegisteredByItsDescriptor() = navigationTest {
    // Finding by the descriptor must yield the workspace implementation itself, not a wrapper.
    assertIs<WorkspaceNavigationApiImpl>(api)
  }

  @Test
  fun definitionIsAPlace() = navigationTest {
    // "Circle =" is the type annotation in "val c: Circle = Circle()"; its definition is the class
    // header, whose place points at the first "Circle" in the text, the name after class.
    val definitions = api.findDefinition(document.at("Circle ="), user).finished()
    assertEquals("definition" to listOf("class Circle : Shape"), definitions.subject to definitions.descriptions())
    assertEquals(shapes.indexOf("Circle"), definitions.places.single().location.offset)
    // With only a ready backend the indexing flag stays false.
    assertEquals(false, definitions.hasIndexingService)
  }

  @Test
  fun definitionNotFoundTurnsIntoUsages() = navigationTest {
    // draw is declared nowhere, so the definition search is expected to fall back to usages: the
    // subject becomes "usage" and the only place is the call line.
    val usages = api.findDefinition(document.at("draw"), user).finished()
    assertEquals("usage" to listOf("draw(c)"), usages.subject to usages.places.map { it.linePreview })
  }

  @Test
  fun indexingServiceIsMarkedWhileOtherPlacesArrive() = navigationTest(indexingBackend = true) {
    // The second backend fails every call as not ready; the first backend's definition must still
    // arrive, and the flag must say a service was indexing.
    val definitions = api.findDefinition(document.at("Circle ="), user).finished()
    assertEquals(true to listOf("class Circle : Shape"), definitions.hasIndexingService to definitions.descriptions())
  }

  @Test
  fun searchPositionFollowsAnEditBeforeIt() = navigationTest {
    val definitions = api.findDefinition(document.at("Circle ="), user)
    // The search is already started when a 10-character header is inserted before its position,
    // and the same definition is expected, so the position must follow the insertion.
    change { document.mutate(this, BoundedOpenMap.empty()) { applyDiff(TextDiff(0, 0, "// header\n")) } }
    assertEquals(listOf("class Circle : Shape"), definitions.finished().descriptions())
  }

  @Test
  fun typeDefinitionIsTheDeclaredType() = navigationTest {
    // The word at "c:" is c, declared as "val c: Circle"; the type after the colon is Circle, so
    // its class header is the answer.
    assertEquals(listOf("class Circle : Shape"), api.findTypeDefinition(document.at("c:"), user).finished().descriptions())
  }

  @Test
  fun usagesShareTheSessionFiltersStartedFromTheDefaults() = navigationTest {
    // An active default filter named comment should seed the filter that the usage session
    // creates.
    change { new(DefaultFilterStateEntity::class) { name = "comment"; active = true } }
    val usages = api.findUsages(document.at("Circle ="), user).finished().places
    // The val line holds Circle twice, giving two places with the same preview. The class
    // declaration itself is not a usage, and the two comment lines follow in text order.
    assertEquals(listOf("val c: Circle = Circle()", "val c: Circle = Circle()", "// Circle", "// Circle"), usages.map { it.linePreview })
    // The first usage sits at the annotation the search started from; its start offset is the
    // beginning of its line.
    assertEquals(shapes.indexOf("Circle =") to shapes.indexOf("val c"), usages[0].caretOffset to usages[0].startOffset)
    assertEquals(listOf("Circle"), usages.flatMap { it.usagesTargetPresentations }.map { it.presentableText }.distinct())
    // The third usage is the first comment line. Non-comment usages carry empty filter sets, while
    // both comment usages must share this one filter, named and activated from the default state.
    val filter = usages[2].filters!!.single()!!
    assertEquals(listOf(emptySet(), emptySet(), setOf(filter), setOf(filter)), usages.map { it.filters })
    assertEquals("comment" to true, filter.name to filter.active)
  }

  @Test
  fun newSearchScopeRunsTheUsagesAgain() = navigationTest {
    // A lib/ document also mentions Circle, and the initial scope must reach it.
    change { document("lib/Lib.kt", "fun draw(): Circle") }
    val usages = api.findUsages(document.at("Circle ="), user)
    assertEquals(1, usages.finished().places.count { it.linePreview == "fun draw(): Circle" })
    // Changing to ProjectFiles clears the collection and reruns the search, so the second finished
    // run is awaited and lib/ files must drop out.
    api.updateSearchScope(PlacesFindScope.ProjectFiles, usages)
    assertEquals(0, usages.finished(runs = 2).places.count { it.linePreview == "fun draw(): Circle" })
  }

  @Test
  fun hyperlinkSkipsAFailingService() = navigationTest(indexingBackend = true) {
    // The indexing backend fails, yet the ready backend's reference must still come through.
    val reference = api.findHyperlinkReferences(document.at("Circle =")).single()
    val offset = shapes.indexOf("Circle =")
    // IntRange is inclusive, so offset..offset + 5 covers the six characters of Circle.
    assertEquals(offset..offset + 5, reference.range)
    assertEquals(listOf(SymbolPresentation("class Circle : Shape")), reference.definitions.map { it.presentation })
  }

  @Test
  fun subSymbolsAreTheImplementations() = navigationTest {
    // The word is Shape in the interface line; the implementations are the classes naming Shape
    // after their colon, and the target presented is the word itself.
    val implementations = api.findSubSymbols(document.at("Shape"), user).finished()
    assertEquals(listOf("Shape"), implementations.targets.map { it.presentableText })
    assertEquals(listOf("class Circle : Shape", "class Square : Shape"), implementations.descriptions())
  }

  @Test
  fun superSymbolsAreTheSupertypes() = navigationTest {
    // "Circle :" lands in the class header, whose supertype after the colon is Shape.
    assertEquals(listOf("interface Shape"), api.findSuperSymbols(document.at("Circle :"), user).finished().descriptions())
  }

  @Test
  fun precomputedSymbolsAreDescribedByPresentationOrFileName() = navigationTest {
    // The first symbol carries its own presentation. The second has only a position, so its
    // description is expected to be the file name of the document's path, Shapes.kt.
    val symbols = listOf(SymbolDefinition(SourcePosition(FileDescriptor.Address("src/Shapes.kt"), 0), SymbolPresentation("shape")),
                         SymbolDefinition(document.at("Square")))
    val places = api.findPrecomputedSymbols(document.at("Shape"), "bookmarks", symbols, user).finished()
    // The subject is the title passed in, "bookmarks".
    assertEquals("bookmarks" to listOf("shape", "Shapes.kt"), places.subject to places.descriptions())
  }
}
