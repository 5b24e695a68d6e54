package com.lorrabex.rc

import android.view.View
import java.io.File

/**
 * The progress bar is hidden before install starts.
 */
private fun MainActivity.showInstalling(apkFile: File) {
        updateProgress.visibility = View.GONE
        tvUpdateStatus.text = "Установка..."
        installApk(apkFile)
    }
