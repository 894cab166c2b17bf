/*
 * Runs App through CliRunner and exits the process with the status code it returns.
 */
package archi.linked.converter.archimate

import archi.linked.converter.core.cli.CliRunner
import kotlin.system.exitProcess

/**
 * Entry point for the `archimate` converter CLI.
 */
fun main(args: Array<String>) {
    exitProcess(CliRunner.run(App(), args))
}
