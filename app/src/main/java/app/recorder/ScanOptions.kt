package app.recorder

/** Settings of a process scan; the default scan takes none. */
interface ScanOptionsSpec

class ScanOptions : ScanOptionsSpec
