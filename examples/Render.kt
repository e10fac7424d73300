import java.io.File
import kotlin.system.exitProcess
import pele.PeleError

/**
 * Renders the diagram source in the file named by the first argument (or standard input) and
 * writes its SVG to the file named by the second argument, or prints it; a PeleError is printed
 * to standard error with its code, line and column.
 */
fun main(args: Array<String>) {
    // With no arguments the whole source is read from standard input until it ends.
    val source = if (args.isNotEmpty()) File(args[0]).readText() else System.`in`.bufferedReader().readText()
    try {
        val svg = pele.render(source).svg
        if (args.size > 1) File(args[1]).writeText(svg) else println(svg)
    } catch (error: PeleError) {
        System.err.println("${error.code} at ${error.line}:${error.column}: ${error.message}")
        // A nonzero exit status lets a calling script detect the failed render.
        exitProcess(1)
    }
}
