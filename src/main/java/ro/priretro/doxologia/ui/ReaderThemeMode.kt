package ro.priretro.doxologia.ui

enum class ReaderThemeMode(
    val storageName: String,
    val displayName: String
) {
    Noapte("noapte", "Noapte"),
    Implicit("implicit", "Implicit"),
    Zi("zi", "Zi");

    companion object {
        /**
         * A null or unrecognised stored name falls back to Noapte, the ReaderSettings default.
         */
        fun fromStorageName(value: String?): ReaderThemeMode {
            return entries.firstOrNull { it.storageName == value } ?: Noapte
        }
    }
}
