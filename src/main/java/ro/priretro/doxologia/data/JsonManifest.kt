/*
 * Holds the server's manifest of JSON content files. getFileSignaturesJson maps each filename to
 * its signature in a JSON string, which is stored after install for the next comparison; a
 * repeated filename keeps the last signature.
 */
package ro.priretro.doxologia.data

import org.json.JSONObject

internal data class JsonManifest(
    val count: Int,
    val fingerprint: String,
    val legacyFingerprint: String,
    val files: List<JsonManifestFile>,
) {
    fun getFileSignaturesJson(): String {
        val result = JSONObject()
        files.forEach { file ->
            result.put(file.filename, file.signature)
        }
        return result.toString()
    }
}
