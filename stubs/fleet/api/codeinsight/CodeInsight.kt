// Stand-in for the editor's platform: what a usages or hierarchy search was run for.
package fleet.api.codeinsight

data class UsagesTargetPresentation(val presentableText: String)
