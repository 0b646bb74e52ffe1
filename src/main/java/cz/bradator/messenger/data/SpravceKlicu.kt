/*
 * Makes sure this device has the current key of a conversation and returns it with its version. It
 * unwraps the server's envelopes for this device into KlicStore. If none work, it falls back to a
 * local key or generates version 1. It then wraps the chosen key for devices that are waiting.
 * Each network or crypto step is wrapped in runCatching, so failures are skipped rather than
 * thrown.
 */
package cz.bradator.messenger.data

import cz.bradator.messenger.crypto.KlicKonverzace

/**
 * Správa šifrových klíčů jedné konverzace.
 *
 * - stáhne obaly klíčů pro tohle zařízení (všech verzí), rozbalí je vlastním soukromým klíčem
 *   a uloží lokálně,
 * - pokud konverzace ještě žádný klíč nemá, vygeneruje první,
 * - aktuální klíč zabalí zařízením, která na něj čekají.
 */
class SpravceKlicu(
    private val api: HivoxApi,
    private val identita: MessengerIdentity,
    private val store: KlicStore,
) {
    /**
     * Vrátí aktuální klíč konverzace `(verze, klíč)`, popřípadě null, pokud klíč existuje,
     * ale tohle zařízení ho nemá, nebo když server nepotvrdí, že klíč ještě neexistuje.
     */
    fun zajisti(konverzaceId: String): Pair<Int, String>? {
        // A blank id returns null before any network call.
        if (konverzaceId.isBlank()) return null

        // 1) Dostupné klíče (všech verzí, pro které má tohle zařízení obal) → uložit.
        var nejvyssi = 0
        // If the listing call fails it counts as an empty list, which sends control into step 2.
        runCatching { api.mojeKlice(identita.deviceId, konverzaceId) }.getOrDefault(emptyList())
            .forEach { (verze, obal) ->
                val klic = runCatching {
                    // An envelope that fails to unwrap is skipped; the others are still stored.
                    KlicKonverzace.rozbal(obal, identita.privateKeyB64, konverzaceId, verze)
                }.getOrNull() ?: return@forEach
                store.uloz(konverzaceId, verze, klic)
                // Tracks the highest version that was successfully unwrapped; for example,
                // unwrapping versions 1 and 3 gives 3.
                if (verze > nejvyssi) nejvyssi = verze
            }

        // 2) Žádný obal pro tohle zařízení — použij lokální klíč, případně založ první.
        if (nejvyssi == 0) {
            // A failed call leaves pocty null, which blocks creating a key when there is no local
            // one.
            val pocty = runCatching { api.poctyKlicu(konverzaceId, 1) }.getOrNull()
            val mistni = store.nejvyssiVerze(konverzaceId)
            // klíč existuje, ale nepatří mi; bez počtů ze serveru se nový klíč nezakládá
            if ((pocty == null || pocty.second > 0) && mistni == 0) return null
            // A local version 2 is reused as 2; with no local key, version 1 is used.
            nejvyssi = if (mistni > 0) mistni else 1
            if (store.nacti(konverzaceId, nejvyssi).isBlank()) {
                // První klíč konverzace: vygeneruj nový a ulož ho lokálně.
                store.uloz(konverzaceId, nejvyssi, KlicKonverzace.novyKlic())
            }
        }

        val klic = store.nacti(konverzaceId, nejvyssi)
        // Guards against an empty stored value, such as an unwrapped key that was saved blank.
        if (klic.isBlank()) return null

        // 3) Zabal klíč zařízením, která na něj čekají.
        runCatching { api.klicCeka(konverzaceId, nejvyssi) }.getOrDefault(emptyList()).forEach { z ->
            runCatching {
                // Each waiting device is wrapped and uploaded on its own, so one failure neither
                // stops the others nor changes the result.
                val obal = KlicKonverzace.zabal(klic, z.verejnyKlic, konverzaceId, nejvyssi)
                api.zabalKlic(konverzaceId, z.deviceId, z.userId, obal, nejvyssi)
            }
        }
        // The returned version is the one callers should encrypt with.
        return nejvyssi to klic
    }

    /** Klíč konverzace pro konkrétní verzi. */
    fun klicVerze(konverzaceId: String, verze: Int): String = store.nacti(konverzaceId, verze)
}
