/*
 * Fixed colors named for the valid, soon and expired states.
 */
package ph.prinetix.shipmanpro.ui

import androidx.compose.ui.graphics.Color

object Status {
    val Valid = Color(0xFF17C653)
    val Soon = Color(0xFFF6B100)
    val Expired = Color(0xFFF8285A)
}
