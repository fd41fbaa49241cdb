package app.cybetra.ui

/** Which control, if any, serves as the stop control. */
enum class StopControl { None, FunctionKey, PowerButton }
