/*
 * Holds the fixed absolute location of the lsof binary and a private default ScanOptions instance.
 */
package app.recorder

import java.nio.file.Path

/**
 * Location of the system `lsof` binary.
 *
 * `lsof` is referenced by its absolute path (`/usr/sbin/lsof`) rather than looked up
 * through PATH.
 */
object LsofLocator {
    val lsofPath: Path = Path.of("/usr/sbin/lsof")
    private val defaultOptions: ScanOptionsSpec = ScanOptions()
}
