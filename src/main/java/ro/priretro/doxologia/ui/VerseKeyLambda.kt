/*
 * Adapts a key function of index and verse line to an index-only lambda.
 */
package ro.priretro.doxologia.ui

internal class VerseKeyLambda(
    private val items: List<VerseLine>,
    private val key: (Int, VerseLine) -> Any
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
