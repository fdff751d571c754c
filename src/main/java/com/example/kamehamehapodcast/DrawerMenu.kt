/*
 * Draws the navigation drawer's sheet: a heading with the app name, then one item per AppPage,
 * with the current page marked as selected. The page and search states are shared with the top
 * bar, so a tap here changes what onCreateSurfaceContent draws on its next recomposition.
 */
package com.example.kamehamehapodcast

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.*
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The drawer: choosing a page switches to it, ends the search and closes the drawer. */
@Composable
fun drawerMenu(
    activity: MainActivity,
    currentPage: MutableState<AppPage>,
    isSearchActive: MutableState<Boolean>,
    scope: CoroutineScope,
    drawerState: DrawerState
) {
    ModalDrawerSheet {
        Text(activity.getString(R.string.app_name), Modifier.padding(24.dp), style = MaterialTheme.typography.titleLarge)
        AppPage.entries.forEach { page ->
            NavigationDrawerItem({ Text(page.label) }, currentPage.value == page, {
                currentPage.value = page
                isSearchActive.value = false
                // Closing runs in a launched coroutine, so the page and search changes above take
                // effect without waiting for it.
                scope.launch { closeDrawerAfterSelection(drawerState) }
            })
        }
    }
}
