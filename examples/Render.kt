import java.io.File
import kotlin.system.exitProcess
import pele.PeleError

/**
 * Renders the diagram source in the file named by the first argument (or standard input) and
 * prints its SVG; a PeleError is printed to standard error with its code, line and column.
 */
fun main(args: Array<String>) {
    val source = if (args.isNotEmpty()) File(args[0]).readText() else System.`in`.bufferedReader().readText()
    try {
        println(pele.render(source).svg)
    } catch (error: PeleError) {
        System.err.println("${error.code} at ${error.line}:${error.column}: ${error.message}")
        exitProcess(1)
    }
}
