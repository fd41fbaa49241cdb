/*
 * Plain holder pairing a sentence's text with two Double times, at and end.
 */
package app.cybetra.core.notes

internal class Sentence(val text: String, val at: Double, val end: Double)
