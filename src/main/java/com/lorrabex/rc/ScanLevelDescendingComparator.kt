package com.lorrabex.rc

import android.net.wifi.ScanResult

private class ScanLevelDescendingComparator : Comparator<ScanResult> {
        override fun compare(a: ScanResult, b: ScanResult): Int {
            // Arguments are reversed so the strongest signal, the highest dBm, sorts first.
            return b.level.compareTo(a.level)
        }
    }
