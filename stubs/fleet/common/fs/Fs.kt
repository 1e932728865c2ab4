// Stand-in for the editor's platform: file paths.
package fleet.common.fs

fun trimFileAddress(path: String): String = path.substringAfterLast('/')
