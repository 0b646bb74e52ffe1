package cz.bradator.messenger.ui

/**
 * Poznámka: identifikátor, název a text.
 */
internal data class PoznamkaH(val id: String, val nazev: String, val text: String)
