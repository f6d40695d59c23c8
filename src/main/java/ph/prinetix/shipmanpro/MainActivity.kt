/*
 * The launcher: shows the sign-in screen while no one is signed in and the portal once someone
 * is. A notice's "screen" extra opens that tab of the portal.
 */
package ph.prinetix.shipmanpro

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import ph.prinetix.shipmanpro.ui.AppRoot
import ph.prinetix.shipmanpro.ui.LocalOpenScreen
import ph.prinetix.shipmanpro.ui.ShipManTheme
import ph.prinetix.shipmanpro.ui.SignInScreen
import ph.prinetix.shipmanpro.ui.SignInViewModel

class MainActivity : ComponentActivity() {

    private val screen = mutableStateOf<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) screen.value = intent.getStringExtra("screen")
        val container = (application as App).container
        setContent {
            ShipManTheme {
                val profile by container.profile.collectAsState()
                val current = profile
                if (current == null) {
                    val factory = remember(container) {
                        object : ViewModelProvider.Factory {
                            @Suppress("UNCHECKED_CAST")
                            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                                SignInViewModel(container) as T
                        }
                    }
                    SignInScreen(viewModel(factory = factory))
                } else {
                    CompositionLocalProvider(LocalOpenScreen provides screen) {
                        AppRoot(container, current)
                    }
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        screen.value = intent.getStringExtra("screen")
    }
}
