package com.velredor.app

import android.app.Application
import android.content.Context

class MyApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // Set before anything reads PreferenceManager.instance, whose construction needs it.
        context = applicationContext
    }

    companion object {
        lateinit var context: Context
    }
}
