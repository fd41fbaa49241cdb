package app.cybetra.core.reaction

/** Where a surface is placed. [Full] is the primary surface; [Corner] is an inset; [None] hides it. */
enum class Place { Full, Corner, None }
