/*
 * Implements a FileTypeDetector that reports "application/x-elf" when a file's first four bytes
 * are the ELF magic, and null otherwise.
 */
package hydraulic.conveyor.osdetect

import java.io.DataInputStream
import java.io.IOException
import java.nio.file.Path
import java.nio.file.spi.FileTypeDetector
import kotlin.io.path.inputStream

// Recognises ELF files by their "\u007FELF" magic number.
class ElfFileTypeDetectorImpl : FileTypeDetector() {
    override fun probeContentType(path: Path): String? {
        return try {
            // readInt is big-endian, and a file shorter than four bytes throws EOFException, which
            // the catch below turns into null.
            val magic = DataInputStream(path.inputStream()).use { it.readInt().toLong() and 0xFFFFFFFF }
            if (magic == 0x7F454C46L) "application/x-elf" else null
        } catch (e: IOException) {
            null
        }
    }
}
