package com.lorrabex.rc

/**
 * pct is shown as given, with no clamping.
 */
private fun MainActivity.showDownloadProgress(pct: Int) {
        tvUpdateStatus.text = "Загрузка: $pct%"
    }
