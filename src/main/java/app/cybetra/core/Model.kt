package app.cybetra.core

/** Reason keys and labels for user reports. */
val REPORT_REASONS = listOf(
    "spam" to "Spam",
    "abuse" to "Harassment or hate",
    "sexual" to "Sexual content",
    "violence" to "Violence or harm",
    "other" to "Something else",
)
