/*
 * Result of an update check: an optional newer database file plus JSON change data. A JSON update
 * counts only with a fingerprint and a positive count.
 */
package ro.priretro.doxologia.data

data class AvailableContentUpdate(
    val database: AvailableDatabaseFile?,
    val jsonFingerprint: String?,
    val jsonCount: Int,
    val details: List<String> = emptyList(),
    val jsonFileSignatures: String? = null,
    val changedJsonFilenames: Set<String> = emptySet(),
) {
    val hasDatabaseUpdate: Boolean get() = database != null
    val hasJsonUpdate: Boolean get() = jsonFingerprint != null && jsonCount > 0
    val hasAnyUpdate: Boolean get() = hasDatabaseUpdate || hasJsonUpdate
}
