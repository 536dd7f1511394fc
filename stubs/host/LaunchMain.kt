// The app's host launcher for Robolectric, a stand-in for a device: starts the relay stand-in,
// launches MainActivity pointed at it and prints the first screen's UI tree to stdout.
// Run: mvn -q test -Dtest=LaunchMain -Dsurefire.failIfNoSpecifiedTests=false
package pl.pelrevia.aether.stubs

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.lifecycle.ViewModelProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pl.pelrevia.aether.MainActivity
import pl.pelrevia.aether.ui.AetherViewModel

@RunWith(RobolectricTestRunner::class)
class LaunchMain {
    @get:Rule val composeRule = createAndroidComposeRule<MainActivity>()

    @Test fun launch() = RelayProcess().use { relay ->
        ViewModelProvider(composeRule.activity)[AetherViewModel::class.java].server = relay.url
        println("relay ${relay.url} · invite ${relay.invite}")
        println(composeRule.onRoot().printToString())
    }
}
