/*
 * Manifest entry whose signature uses the hash, or modifiedAt when the hash is blank;
 * legacySignature joins all three fields.
 */
package ro.priretro.doxologia.data

data class JsonManifestFile(
    val filename: String,
    val sha256: String,
    val modifiedAt: String,
) {
    val signature: String
        get() = "$filename:${sha256.ifBlank { modifiedAt }}"

    val legacySignature: String
        get() = "$filename:$sha256:$modifiedAt"
}
