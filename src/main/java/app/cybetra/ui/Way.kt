package app.cybetra.ui

/**
 * Private to this file; three cases in declared order.
 */
private enum class Way { Password, Key, Browser }
