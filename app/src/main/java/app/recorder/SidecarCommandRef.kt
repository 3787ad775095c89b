/*
 * Wraps the launcher's sidecarCommand call as a plain function value.
 */
package app.recorder

internal class SidecarCommandRef(private val launcher: TracerClient.Launcher) : () -> List<String> {
    override fun invoke(): List<String> = launcher.sidecarCommand()
}
