package ro.priretro.doxologia.data

const val DATABASE_NAME = "doxologia.db"

private const val DATABASE_ASSET_PATH = "databases/doxologia.db"

private const val PREFS_NAME = "database_updates"
private const val PREF_REMOTE_DATABASE_INSTALLED = "remote_database_installed"

/**
 * Passes tableName through requireValidTableName before returning it to the caller.
 */
fun ContentTable.checkedTableName(): String = ContentTable.requireValidTableName(tableName)
