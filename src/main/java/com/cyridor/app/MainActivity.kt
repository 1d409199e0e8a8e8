package com.cyridor.app

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.cyridor.app.data.AppDefaults

/**
 * Hosts nav_graph in nav_host_fragment; the graph starts at onboarding.
 */
class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppDefaults.initializeOnFirstRun(this)
        setContentView(R.layout.activity_main)
    }
}
