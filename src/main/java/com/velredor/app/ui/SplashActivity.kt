/*
 * Routes the user at launch: a non-empty stored bearer key opens MainActivity, otherwise
 * LoginActivity, and in both cases the splash finishes right away so Back does not return to it.
 */
package com.velredor.app.ui

import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.velredor.app.data.PreferenceManager
import com.velredor.app.ui.login.LoginActivity
import com.velredor.app.ui.main.MainActivity

class SplashActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (PreferenceManager.getInstance().bearerKey.isNotEmpty()) {
            startActivity(Intent(this, MainActivity::class.java))
            finish()
                        }
        else{
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
            }

        }
    }
