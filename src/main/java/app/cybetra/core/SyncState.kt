/*
 * Names the three sync conditions: idle, syncing, or offline.
 */
package app.cybetra.core

enum class SyncState { Idle, Syncing, Offline }
