/*
 * Registers WidgetBridge before BridgeActivity's onCreate runs, so Capacitor's bridge starts with
 * the plugin.
 */
package com.quaronia.today

import android.os.Bundle
import com.getcapacitor.BridgeActivity

class MainActivity : BridgeActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        registerPlugin(WidgetBridge::class.java)
        super.onCreate(savedInstanceState)
    }
}
