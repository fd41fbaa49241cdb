/*
 * Defines an exception that carries an integer status alongside its message, which is passed on to
 * Exception.
 */
package app.cybetra.core

class ApiException(val status: Int, message: String) : Exception(message)
