package app.core

/** Marker type for a callback kept by an ObjectHolder. */
interface ValueCallback
