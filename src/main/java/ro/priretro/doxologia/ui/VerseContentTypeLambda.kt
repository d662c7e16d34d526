package ro.priretro.doxologia.ui

internal class VerseContentTypeLambda(
    private val items: List<VerseLine>
) : (Int) -> Any? {
    // Every verse shares the default content type.
    override fun invoke(index: Int): Any? {
        // Read only so an out-of-range index throws here too, as the key lambda does.
        items[index]
        return null
    }
}
