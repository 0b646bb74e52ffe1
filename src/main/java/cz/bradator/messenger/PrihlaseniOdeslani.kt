/*
 * Submits a login form: it saves the server address to settings, calls the API's login off the
 * main thread, then writes the outcome into the form's Compose state and calls the completion
 * callback on success.
 */
package cz.bradator.messenger

import androidx.compose.runtime.MutableState

import cz.bradator.messenger.data.HivoxApi
import cz.bradator.messenger.data.Nastaveni

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun prihlaseniOdeslani(
    nastaveni: Nastaveni,
    adresa: MutableState<String>,
    api: HivoxApi,
    jmeno: MutableState<String>,
    heslo: MutableState<String>,
    pracuje: MutableState<Boolean>,
    hotovo: () -> Unit,
    pamatovat: MutableState<Boolean>,
    hlaska: MutableState<String>,
) {
    // The address is saved before the request, so it is kept even when the login fails.
    nastaveni.adresaServeru = adresa.value
    // Login request runs on the IO dispatcher and yields a Result
    val vysledek = withContext(Dispatchers.IO) {
        prihlasitUzivatele(api, jmeno, heslo)
    }
    // The busy flag is cleared on both success and failure.
    pracuje.value = false
    when (val chyba = vysledek.exceptionOrNull()) {
        null -> {
            if (!pamatovat.value) {
                // Without the remember option, the user name in settings is blanked.
                nastaveni.uzivatelskeJmeno = ""
            }
            heslo.value = ""
            hlaska.value = "přihlášeno"
            hotovo()
        }
        else -> hlaska.value = "nepovedlo se: " + (chyba.message)
    }
}

/** Přihlásí jménem a heslem z polí formuláře. */
private fun prihlasitUzivatele(api: HivoxApi, jmeno: MutableState<String>, heslo: MutableState<String>): Result<String> =
    api.prihlas(jmeno.value, heslo.value)
