/*
 * Prints, for each command-line path, its binary format and architecture, trying ELF first, then
 * Windows PE, and otherwise Mach-O.
 */
package example

import hydraulic.conveyor.osdetect.ElfDetector
import hydraulic.conveyor.osdetect.cpuArchitectureFromPE
import hydraulic.conveyor.osdetect.cpuArchitecturesFromMachO
import hydraulic.conveyor.osdetect.isFileAWindowsPEBinary
import java.nio.file.Path

// Prints what the library says of each file given.
fun main(args: Array<String>) {
    for (arg in args) {
        val path = Path.of(arg)
        val elf = ElfDetector.forFile(path)
        val what = try {
            // A file that is neither ELF nor PE goes to the Mach-O reader; if that throws, the
            // catch prints the exception's message instead.
            when {
                elf != null -> "ELF ${elf.architecture} ${elf.unixFlavor}"
                isFileAWindowsPEBinary(path) -> "Windows ${cpuArchitectureFromPE(path)}"
                else -> "Mach-O ${cpuArchitecturesFromMachO(path)}"
            }
        } catch (e: Exception) {
            e.message
        }
        println("$path: $what")
    }
}
