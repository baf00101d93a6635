package com.torlatro.utils

/**
 * Stored by name, so renaming a constant breaks already saved values.
 */
enum class ServiceState {
    STARTED,
    STOPPED,
}
