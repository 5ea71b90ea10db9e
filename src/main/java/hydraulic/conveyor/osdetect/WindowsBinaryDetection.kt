/*
 * Identifies Windows PE binaries and reads which processor they target. One function checks the
 * file extension and the two leading bytes, and the other parses the PE header and maps its
 * machine type onto the CPU architecture constants.
 */
package hydraulic.conveyor.osdetect

import dev.hydraulic.types.machines.CPUArchitecture
import dev.hydraulic.types.machines.CPUArchitectures
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import kotlin.io.path.extension
import net.jsign.pe.MachineType
import net.jsign.pe.PEFile
import org.tinylog.kotlin.Logger

/**
 * Returns the processor architecture of the given Windows binary.
 */
fun cpuArchitectureFromPE(path: Path): CPUArchitecture {
    // `use` closes the channel even when a return inside the lambda leaves early. Failing to open
    // the file still throws, because that happens outside the try.
    FileChannel.open(path, StandardOpenOption.READ).use { channel ->
        val file = try {
            // Any exception while parsing becomes UNKNOWN instead of propagating.
            PEFile(channel)
        } catch (e: Exception) {
            // Log the parse failure and return UNKNOWN.
            Logger.error(e, "Could not parse PE file $path")
            return CPUArchitectures.UNKNOWN
        }
        return when (file.machineType) {
            MachineType.AMD64 -> CPUArchitectures.AMD64
            MachineType.I386 -> CPUArchitectures.X86
            // Both 32-bit ARM machine types map to ARM7.
            MachineType.ARM, MachineType.ARMV7 -> CPUArchitectures.ARM7
            MachineType.ARM64 -> CPUArchitectures.AARCH64
            else -> CPUArchitectures.UNKNOWN
        }
    }
}

fun isFileAWindowsPEBinary(path: Path): Boolean {
    val ext = path.extension.lowercase()
    // The extension was lowercased, so "App.EXE" qualifies. Other files return false without being
    // opened. An empty or one-byte file fails the check because `read` returns -1.
    if (ext == "dll" || ext == "exe") {
        // Check for the presence of "MZ" header and not much more.
        Files.newInputStream(path).use { stream ->
            return stream.read() == 'M'.code && stream.read() == 'Z'.code
        }
    }
    return false
}
