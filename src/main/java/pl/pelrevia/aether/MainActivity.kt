package pl.pelrevia.aether

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import pl.pelrevia.aether.ui.AetherApp
import pl.pelrevia.aether.ui.AetherViewModel

/**
 * The only activity: the app around one AetherViewModel. An `aether://join?server=…&invite=…`
 * link it is opened with is planted into the join form.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The ViewModel is made here, not first inside composition: the state its init sets (the
        // saved server) is then visible at once to the session resume it starts on another thread.
        val vm = model()
        if (savedInstanceState == null) intent.joinLink()?.let(vm::applyJoinUri)
        setContent { MaterialTheme { AetherApp(viewModel()) } }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        intent.joinLink()?.let(model()::applyJoinUri)
    }

    /** The same instance that viewModel() gives the content. */
    private fun model() = ViewModelProvider(this)[AetherViewModel::class.java]

    private fun Intent.joinLink() = data?.takeIf { action == Intent.ACTION_VIEW && it.scheme == "aether" }?.toString()
}
