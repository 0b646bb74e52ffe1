/*
 * STAND-IN (stubs/): aplikace, kterou Robolectric spouští v testech a při spuštění místo výchozí
 * (robolectric.properties); před startem registruje AndroidKeyStoreStandIn.
 */
package cz.bradator.messenger.stubs

import android.app.Application

class TestAplikace : Application() {
    override fun onCreate() {
        AndroidKeyStoreStandIn.instaluj()
        super.onCreate()
    }
}
