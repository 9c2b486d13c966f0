package com.tortabex.app.ui

import androidx.compose.ui.graphics.vector.ImageVector

/** Navigation item definition. */
data class NavItem(val route: String, val label: String, val icon: ImageVector)
