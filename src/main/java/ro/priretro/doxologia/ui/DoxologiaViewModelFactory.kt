package ro.priretro.doxologia.ui

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import ro.priretro.doxologia.data.PsalmRepository

class DoxologiaViewModelFactory(
    private val repository: PsalmRepository,
    private val context: Context,
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        DoxologiaViewModel(repository, context) as T
}
