/*
 * Builds the seafarer screen for a signed-in profile, handing SeafarerApp a SeafarerViewModel made
 * from the shared container.
 */
package ph.prinetix.shipmanpro.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import ph.prinetix.shipmanpro.Container
import ph.prinetix.shipmanpro.data.Profile

@Composable
fun AppRoot(container: Container, profile: Profile) {
    val factory = remember(container) {
        object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                SeafarerViewModel(container) as T
        }
    }
    // The key includes subjectId, so each profile gets its own ViewModel and a profile switch does
    // not reuse the last one's state.
    val model: SeafarerViewModel =
        viewModel(key = "seafarer-${profile.subjectId}", factory = factory)
    SeafarerApp(model)
}
