package app.recorder

/**
 * Marker interface for handle types whose only job is to be closed.
 */
interface ScopedHandle : AutoCloseable
