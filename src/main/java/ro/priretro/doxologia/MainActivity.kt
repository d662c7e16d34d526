/*
 * Builds the app's single Compose screen and runs content updates around it. On start it silently
 * asks DatabaseUpdateManager for an update. A found update opens a dialog, and confirming it
 * downloads and installs the update, then bumps databaseReloadKey so a fresh repository and
 * ViewModel read the installed content. Reader settings from the ViewModel drive the Compose theme
 * and also the system bar colours, icon contrast and status-bar visibility. The flags
 * updateCheckInProgress and updateInProgress stop checks and installs from overlapping.
 */
package ro.priretro.doxologia

import android.graphics.Color
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.launch
import ro.priretro.doxologia.data.AvailableContentUpdate
import ro.priretro.doxologia.data.DatabaseUpdateManager
import ro.priretro.doxologia.ui.DoxologiaScreen
import ro.priretro.doxologia.ui.DoxologiaViewModel
import ro.priretro.doxologia.ui.DoxologiaViewModelFactory
import ro.priretro.doxologia.ui.ReaderThemeMode
import ro.priretro.doxologia.ui.theme.DoxologiaTheme

class MainActivity : ComponentActivity() {

    /**
     * The update manager is made once per activity instance, outside setContent, so every
     * recomposition and every launched coroutine share the same manager.
     */
    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        // Default edge-to-edge is applied before the first frame; the SideEffect below calls it
        // again with bar styles that match the reader theme.
        enableEdgeToEdge()

        // The cast only succeeds if the manifest declares DoxologiaApp as the application class;
        // otherwise onCreate throws ClassCastException.
        val app =
            application as DoxologiaApp

        val databaseUpdateManager =
            DatabaseUpdateManager(
                applicationContext
            )

        setContent {

            // Saved across recreation, so a rotated screen asks again for the ViewModel of the
            // installed content.
            var databaseReloadKey by
                rememberSaveable { mutableStateOf(0) }

            // A non-null value is what shows the update dialog. Plain remember loses it on
            // recreation, but the LaunchedEffect then checks again.
            var availableUpdate by
                remember {
                    mutableStateOf<AvailableContentUpdate?>(null)
                }

            // Stays true from the confirm tap until the install finishes either way. While true it
            // disables both dialog buttons, blocks dismissal and makes checkForUpdates return
            // early.
            var updateInProgress by
                remember { mutableStateOf(false) }

            // Guards checkForUpdates against running twice at once and is passed to the screen as
            // contentUpdateBusy.
            var updateCheckInProgress by
                remember { mutableStateOf(false) }

            // Keyed on databaseReloadKey, so createRepository runs again only when the key changes
            // (for example 0 to 1 after an install). Other recompositions reuse the same
            // repository.
            val repository =
                remember(databaseReloadKey) {
                    app.createRepository()
                }

            // Local function that captures the state delegates above, so its writes update the
            // composition. showResultWhenCurrent decides whether an up-to-date result or a failure
            // produces a toast; the startup check passes false and stays silent.
            fun checkForUpdates(
                showResultWhenCurrent: Boolean
            ) {

                // If a check or an install is already running, the call does nothing and shows no
                // toast, for example a manual tap during the startup check.
                if (
                    updateCheckInProgress ||
                    updateInProgress
                ) {

                    return
                }

                // Set before the coroutine starts, so a second call in the same frame already sees
                // true and returns.
                updateCheckInProgress =
                    true

                // lifecycleScope runs on the main dispatcher, so the state writes and toasts below
                // happen on the UI thread.
                lifecycleScope.launch {

                    // Any exception from checkForUpdate goes to onFailure instead of crashing the
                    // activity.
                    runCatching {
                        databaseUpdateManager.checkForUpdate()
                    }.onSuccess { foundUpdate ->

                        availableUpdate =
                            foundUpdate

                        // A null result means the manager reported nothing to install. The user is
                        // told so only on a manual check.
                        if (
                            foundUpdate == null &&
                            showResultWhenCurrent
                        ) {

                            Toast.makeText(
                                this@MainActivity,
                                "Conținutul este deja la zi.",
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    }.onFailure {

                        // A failed startup check is silent, and availableUpdate keeps its previous
                        // value.
                        if (showResultWhenCurrent) {

                            Toast.makeText(
                                this@MainActivity,
                                "Verificarea actualizărilor a eșuat.",
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    }

                    // Reset after either branch, so the next check can run.
                    updateCheckInProgress =
                        false
                }
            }

            // The Unit key makes this run once each time the composition is created, so also once
            // after every activity recreation.
            LaunchedEffect(Unit) {

                checkForUpdates(
                    showResultWhenCurrent =
                        false
                )
            }

            // A new factory is built on each recomposition, but viewModel() only uses it when no
            // ViewModel is stored under the current key.
            val viewModelFactory =
                DoxologiaViewModelFactory(
                    repository =
                        repository,
                    context =
                        applicationContext
                )

            // The key embeds the reload counter ("doxologia-0", then "doxologia-1" after one
            // install), so an install yields a new ViewModel built on the new repository. After
            // rotation the saved counter maps back to the same stored ViewModel.
            val viewModel:
                DoxologiaViewModel =
                viewModel(
                    key = "doxologia-$databaseReloadKey",
                    factory =
                        viewModelFactory
                )

            // Collected as state, so a settings change recomposes and reruns both the SideEffect
            // and the theme.
            val readerSettings by
                viewModel.readerSettings
                    .collectAsState()

            // Runs after every successful composition, keeping the window's bars in step with the
            // current readerSettings.
            SideEffect {

                val systemBarsController =
                    WindowInsetsControllerCompat(
                        window,
                        window.decorView
                    )

                // Navigation bar background per theme mode; the when covers all three modes, so it
                // needs no else branch.
                val systemBarsBackground =
                    when (
                        readerSettings.themeMode
                    ) {

                        ReaderThemeMode.Zi ->
                            Color.WHITE

                        ReaderThemeMode.Noapte ->
                            Color.rgb(
                                6,
                                8,
                                13
                            )

                        ReaderThemeMode.Implicit ->
                            Color.rgb(
                                10,
                                20,
                                33
                            )
                    }

                // Noapte and Implicit get a dark style with light icons on their dark backgrounds.
                // Zi gets a light style, passing the white background as both scrim arguments.
                val systemBarStyle =
                    when (
                        readerSettings.themeMode
                    ) {

                        ReaderThemeMode.Noapte,
                        ReaderThemeMode.Implicit ->

                            SystemBarStyle.dark(
                                systemBarsBackground
                            )

                        ReaderThemeMode.Zi ->

                            SystemBarStyle.light(
                                systemBarsBackground,
                                systemBarsBackground
                            )
                    }

                // The status bar stays transparent in every mode; only the navigation bar takes
                // the themed colour.
                enableEdgeToEdge(
                    statusBarStyle =
                        SystemBarStyle.auto(
                            Color.TRANSPARENT,
                            Color.TRANSPARENT
                        ),
                    navigationBarStyle =
                        systemBarStyle
                )

                // Full screen hides only the status bar; the navigation bar stays visible.
                if (readerSettings.fullScreen) {

                    systemBarsController.hide(
                        WindowInsetsCompat.Type
                            .statusBars()
                    )
                } else {

                    systemBarsController.show(
                        WindowInsetsCompat.Type
                            .statusBars()
                    )
                }

                // True only for Zi, where the bars are white; "light appearance" means dark icons,
                // which keeps them readable on white.
                val useLightSystemIcons =
                    readerSettings.themeMode ==
                        ReaderThemeMode.Zi

                // Set after enableEdgeToEdge, which also adjusts these flags, so the theme-based
                // values are the ones that remain.
                systemBarsController
                    .isAppearanceLightStatusBars =
                    useLightSystemIcons

                systemBarsController
                    .isAppearanceLightNavigationBars =
                    useLightSystemIcons
            }

            // The theme reads the same themeMode as the window bars, so the content and the bars
            // switch together.
            DoxologiaTheme(
                themeMode =
                    readerSettings.themeMode
            ) {

                // contentUpdateBusy reflects only the check, not the install. A check started from
                // the screen reports every outcome with a toast.
                DoxologiaScreen(
                    viewModel = viewModel,
                    contentUpdateBusy =
                        updateCheckInProgress,
                    onCheckForContentUpdate = {
                        checkForUpdates(
                            showResultWhenCurrent =
                                true
                        )
                    }
                )

                // showUpdateDetails is keyed on the update object, so a different update opens
                // with its details collapsed.
                availableUpdate?.let { update ->

                    var showUpdateDetails by
                        remember(update) {
                            mutableStateOf(false)
                        }

                    // Back or outside taps close the dialog only while no install is running.
                    AlertDialog(
                        onDismissRequest = {

                            if (!updateInProgress) {
                                availableUpdate =
                                    null
                            }
                        },
                        title = {

                            Text(
                                "Actualizare disponibilă"
                            )
                        },
                        text = {

                            Column {

                                // During an install the text is replaced by a progress message.
                                Text(
                                    if (updateInProgress) {
                                        "Se descarcă și se aplică actualizarea de conținut..."
                                    } else {
                                        buildString {
                                            append("A fost găsită o actualizare pentru ")

                                            // Names what changed. For example, hasDatabaseUpdate
                                            // with hasJsonUpdate and jsonCount 3 gives "baza de
                                            // date și noi file de conținut", and jsonCount 1 uses
                                            // the singular phrase instead.
                                            val parts =
                                                buildList {
                                                    if (update.hasDatabaseUpdate) {
                                                        add("baza de date")
                                                    }

                                                    if (update.hasJsonUpdate) {
                                                        add(
                                                            if (update.jsonCount > 1) {
                                                                "noi file de conținut"
                                                            } else {
                                                                "o nouă filă de conținut"
                                                            }
                                                        )
                                                    }
                                                }

                                            append(
                                                parts.joinToString(" și ")
                                            )

                                            append(
                                                ". Vrei să actualizezi conținutul aplicației?"
                                            )
                                        }
                                    }
                                )

                                // The details toggle is hidden during the install and when there
                                // are no details.
                                if (
                                    !updateInProgress &&
                                    update.details.isNotEmpty()
                                ) {

                                    Spacer(
                                        modifier =
                                            Modifier.height(
                                                8.dp
                                            )
                                    )

                                    TextButton(
                                        onClick = {
                                            showUpdateDetails =
                                                !showUpdateDetails
                                        }
                                    ) {

                                        Text(
                                            if (showUpdateDetails) {
                                                "Mai puține detalii"
                                            } else {
                                                "Mai multe detalii"
                                            }
                                        )
                                    }

                                    if (showUpdateDetails) {

                                        Spacer(
                                            modifier =
                                                Modifier.height(
                                                    4.dp
                                                )
                                        )

                                        // At most the first eight details are listed, one bullet
                                        // per line.
                                        Text(
                                            update.details
                                                .take(8)
                                                .joinToString(
                                                    separator =
                                                        "\n"
                                                ) { item ->

                                                    "• $item"
                                                }
                                        )

                                        // With 11 details, eight are shown and then "• și încă 3".
                                        if (
                                            update.details.size > 8
                                        ) {

                                            Text(
                                                "• și încă " +
                                                    (
                                                        update.details.size -
                                                            8
                                                        )
                                            )
                                        }
                                    }
                                }
                            }
                        },
                        confirmButton = {

                            Button(
                                enabled = !updateInProgress,
                                onClick = {

                                    updateInProgress =
                                        true

                                    lifecycleScope.launch {

                                        // The download and install run in lifecycleScope; any
                                        // exception goes to onFailure instead of escaping.
                                        runCatching {
                                            databaseUpdateManager
                                                .downloadAndInstall(
                                                    update
                                                )
                                        }.onSuccess {

                                            // Both outcomes clear the flag and close the dialog
                                            // before anything else.
                                            updateInProgress =
                                                false

                                            availableUpdate =
                                                null

                                            // Changing the key makes the repository and ViewModel
                                            // be created again on the next recomposition, so the
                                            // screen shows the installed content without a
                                            // restart.
                                            databaseReloadKey += 1

                                            Toast.makeText(
                                                this@MainActivity,
                                                "Conținutul a fost actualizat.",
                                                Toast.LENGTH_LONG
                                            ).show()
                                        }.onFailure {

                                            // A failure closes the dialog without a retry; the
                                            // user can start a new check from the screen.
                                            updateInProgress =
                                                false

                                            availableUpdate =
                                                null

                                            Toast.makeText(
                                                this@MainActivity,
                                                "Actualizarea conținutului a eșuat.",
                                                Toast.LENGTH_LONG
                                            ).show()
                                        }
                                    }
                                }
                            ) {

                                // Confirming sets updateInProgress and starts the install
                                // coroutine.
                                Text("Actualizează")
                            }
                        },
                        dismissButton = {

                            TextButton(
                                enabled = !updateInProgress,
                                onClick = {
                                    availableUpdate = null
                                }
                            ) {

                                // "Mai târziu" only clears availableUpdate, so the same update is
                                // offered again on the next check.
                                Text("Mai târziu")
                            }
                        }
                    )
                }
            }
        }
    }
}
