/*
 * Bottom bar variants, each with a stored key and a Romanian label; unknown or null keys map to
 * Fixed.
 */
package ro.priretro.doxologia.ui

enum class BottomBarStyle(
    val storageName: String,
    val displayName: String
) {
    Floating("floating", "Bară plutitoare"),
    Fixed("fixed", "Bară fixă");

    companion object {
        fun fromStorageName(value: String?): BottomBarStyle {
            return entries.firstOrNull { it.storageName == value } ?: Fixed
        }
    }
}
