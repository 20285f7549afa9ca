package ru.welteria.vpn.ui

import android.content.Context
import androidx.compose.ui.graphics.ImageBitmap

// Loads the fawn art bitmap at the given size.
internal fun loadFawnBitmap(context: Context, w: Int, h: Int): ImageBitmap =
    CcArt.fawnBitmap(context, w, h)
