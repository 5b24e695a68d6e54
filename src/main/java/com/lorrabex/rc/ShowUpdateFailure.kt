package com.lorrabex.rc

import android.view.View

/**
 * The exception message is shown to the user and may be null.
 */
private fun MainActivity.showUpdateFailure(e: Exception) {
        updateProgress.visibility = View.GONE
        tvUpdateStatus.text = "Ошибка загрузки: ${e.message}"
        btnUpdate.visibility = View.VISIBLE
    }
