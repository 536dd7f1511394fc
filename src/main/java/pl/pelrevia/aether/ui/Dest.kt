/*
 * Lists the four navigation destinations, each pairing a display label with a filled Material
 * icon.
 */
package pl.pelrevia.aether.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.Contacts
import androidx.compose.material.icons.filled.Devices
import androidx.compose.material.icons.filled.Settings
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Declaration order fixes each entry's ordinal and the order values() returns.
 */
enum class Dest(val label: String, val icon: ImageVector) {
    Chats("Czaty", Icons.Filled.Chat),
    Contacts("Kontakty", Icons.Filled.Contacts),
    Devices("Urządzenia", Icons.Filled.Devices),
    Settings("Ustawienia", Icons.Filled.Settings),
}
