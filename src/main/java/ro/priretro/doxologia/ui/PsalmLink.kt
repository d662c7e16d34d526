package ro.priretro.doxologia.ui

/**
 * psalmId and title default to null, so a link may carry only its label.
 */
data class PsalmLink(
    val label: String,
    val psalmId: Int? = null,
    val title: String? = null
)
