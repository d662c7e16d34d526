/*
 * Application class whose createRepository builds a new PsalmRepository over the shared, lazily
 * prepared AppDatabase singleton.
 */
package ro.priretro.doxologia

import android.app.Application
import ro.priretro.doxologia.data.AppDatabase
import ro.priretro.doxologia.data.PsalmRepository

class DoxologiaApp : Application() {
    fun createRepository(): PsalmRepository = PsalmRepository(AppDatabase.get(this))
}
