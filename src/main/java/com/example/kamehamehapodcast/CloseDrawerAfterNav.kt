/*
 * Closes the given navigation drawer and suspends until it has finished closing.
 */
package com.example.kamehamehapodcast

import androidx.compose.material3.DrawerState

suspend fun closeDrawerAfterNav(drawerState: DrawerState) {
    drawerState.close()
}
