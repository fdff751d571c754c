/*
 * Closes the drawer the same way as closeDrawerAfterNav, suspending until it is closed.
 */
package com.example.kamehamehapodcast

import androidx.compose.material3.DrawerState

suspend fun closeDrawerAfterSelection(drawerState: DrawerState) {
    drawerState.close()
}
