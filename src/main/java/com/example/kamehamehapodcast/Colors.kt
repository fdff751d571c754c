package com.example.kamehamehapodcast

import androidx.compose.ui.graphics.Color

/** The dark page background. */
val darkGrayBackground = Color(0xFF202020)

/** The playing episode's row, light mode. */
val playingHighlight = Color(0xFFFFE0B2)

/** The playing episode's row, dark mode: dark enough for white text. */
val playingHighlightDark = Color(0xFF5D3A00)
