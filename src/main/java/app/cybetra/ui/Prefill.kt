package app.cybetra.ui

import app.cybetra.core.Attachment

/**
 * Text and attachments handed to the composer from outside itself. Consumed once; [used]
 * marks that it has been taken.
 */
class Prefill(val text: String, val attachments: List<Attachment> = emptyList()) {
    /**
     * Starts false; once true, the text and attachments count as taken.
     */
    internal var used = false
}
