package com.lannovo.tracker

import app.camera2.AppContextHolder

object Tracker {
    /** Refreshes dnsjava's resolver from the networks the SDK's application sees. */
    fun updateResolver() = p.niska.external.updateResolver(AppContextHolder.getContext().applicationContext)
}
