/*
 * Runs a picocli root command and turns its outcome into a process exit code. A failure inside a
 * command, or a bad command line, becomes one readable error line on stderr instead of a stack
 * trace.
 */
package archi.linked.converter.core.cli

import picocli.CommandLine

/**
 * Shared start for the converter CLIs.
 */
object CliRunner {

    /**
     * Executes [root] with [args] and returns the exit code: the command's own code, 0 for help
     * and version, 1 when a command fails and 2 for an invalid command line.
     */
    fun run(root: Any, args: Array<String>): Int {
        val cmd = CommandLine(root)
        cmd.executionExceptionHandler = CommandLine.IExecutionExceptionHandler { ex, commandLine, _ ->
            commandLine.err.println("Error: ${ex.message ?: ex.javaClass.simpleName}")
            commandLine.commandSpec.exitCodeOnExecutionException()
        }
        cmd.parameterExceptionHandler = CommandLine.IParameterExceptionHandler { ex, _ ->
            val commandLine = ex.commandLine
            commandLine.err.println("Error: ${ex.message} (see '${commandLine.commandSpec.qualifiedName()} --help')")
            commandLine.commandSpec.exitCodeOnInvalidInput()
        }
        return cmd.execute(*args)
    }
}
