package com.lorrabex.rc

import android.view.View

/**
 * Hides the progress bar and shows the update button again so the user can retry.
 */
private fun MainActivity.showUpdateFileMissing() {
        updateProgress.visibility = View.GONE
        tvUpdateStatus.text = "Ошибка: файл не найден"
        btnUpdate.visibility = View.VISIBLE
    }
