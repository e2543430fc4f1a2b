package com.quaronia.today

import androidx.compose.runtime.Composable

// Composable content that renders nothing
internal val niceTodayEmptyContent: @Composable () -> Unit = {
}
