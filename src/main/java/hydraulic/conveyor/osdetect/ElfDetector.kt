/*
 * Reports the CPU architecture and target operating system of an ELF binary. Construction requires
 * isElf to pass, and that depends on Files.probeContentType returning "application/x-elf", the
 * value ElfFileTypeDetectorImpl returns for files that start with the ELF magic. Both properties
 * are lazy, and each one re-opens and parses the file on first access. Flavor detection runs an
 * ordered chain of heuristics over string tables, note sections and needed libraries, then falls
 * back to the header's OS ABI byte. Any exception gives "unknown".
 */
package hydraulic.conveyor.osdetect

import dev.hydraulic.types.machines.CPUArchitecture
import dev.hydraulic.types.machines.CPUArchitectures
import net.fornwall.jelf.ElfFile
import net.fornwall.jelf.ElfNoteSection
import net.fornwall.jelf.ElfNoteSection.GnuAbiDescriptor
import net.fornwall.jelf.ElfStringTable
import org.tinylog.kotlin.Logger
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.inputStream
import kotlin.io.path.isRegularFile

class ElfDetector(val path: Path) {
    init {
        // A non-ELF path makes this throw IllegalArgumentException; forFile returns null instead.
        require(isElf(path))
    }

    val architecture: CPUArchitecture by lazy {
        // Only the header's e_machine field is used, and the stream closes as soon as parsing
        // ends.
        val elf = path.inputStream().use { ElfFile.from(it) }
        when (elf.e_machine.toInt()) {
            ElfFile.ARCH_X86_64 -> CPUArchitectures.AMD64    // EM_X86_64
            ElfFile.ARCH_AARCH64 -> CPUArchitectures.AARCH64 // EM_AARCH64
            ElfFile.ARCH_ARM -> CPUArchitectures.ARM7     // EM_ARM
            ElfFile.ARCH_i386 -> CPUArchitectures.X86       // EM_386
            else -> CPUArchitectures.UNKNOWN
        }
    }

    val unixFlavor: String by lazy {
        val f = computeFlavor()
        Logger.debug("ELF file ${path} detected as a binary for ${f}")
        f
    }

    // Do our best to detect the OS that the binary is for.
    private fun computeFlavor(): String {
        return try {
            val elf = path.inputStream().use { ElfFile.from(it) }
            // GLIBC_ version names are checked first, so a binary that has them counts as linux
            // even if it also carries other markers.
            if (elf.dynamicStringTable?.sequence?.any { it.startsWith("GLIBC_") } == true)
                return "linux"
            val abiMark = elf.firstSectionByName(".note.ABI-tag")
            if (abiMark != null) {
                // The cast assumes the section is a note section, and a failed cast is caught
                // below as "unknown". OS values other than these three fall through to the later
                // checks.
                when ((abiMark as ElfNoteSection).descriptorAsGnuAbi().operatingSystem) {
                    GnuAbiDescriptor.ELF_NOTE_OS_LINUX -> return "linux"
                    GnuAbiDescriptor.ELF_NOTE_OS_SOLARIS2 -> return "solaris"
                    GnuAbiDescriptor.ELF_NOTE_OS_FREEBSD -> return "freebsd"
                }
            }
            if (isELFForSolaris(elf))
                return "solaris"
            if (elf.firstSectionByName(".note.android.ident") != null)
                return "android"
            // This comes after the glibc check, so a glibc binary is never reported as musl.
            if ( elf.dynamicSection?.neededLibraries?.any { it.startsWith("libc.musl") || it == "libc.so" } == true)
                return "linux-muslc"
            if (elf.stringTable?.sequence?.any { it.contains("FBSD_") } == true ||
                elf.dynamicStringTable?.sequence?.any { it.startsWith("FBSD_1") } == true)
                return "freebsd"
            // For example, "DF1.0" matches: the prefix is "DF" and the rest is only digits and
            // dots. A bare "DF" also matches, because all() on an empty string is true.
            if (elf.dynamicStringTable?.sequence?.any { it.startsWith("DF") && it.drop(2).all { it.isDigit() || it == '.' } } == true)
                return "dragonflybsd"
            if (elf.firstSectionByName(".note.openbsd.ident") != null)
                return "openbsd"
            // The SYSV and Linux markers cannot tell operating systems apart, so once every
            // heuristic has failed they give "unknown".
            if (elf.ei_osabi == ElfFile.ABI_SYSTEMV ||  // UNIX System V
                elf.ei_osabi == ElfFile.ABI_LINUX) // Linux
                return "unknown"
            Logger.debug { "ELF library with non-Linux ABI marker ${elf.ei_osabi}: $path" }
            when (elf.ei_osabi) {
                ElfFile.ABI_HPUX -> "hpux"
                ElfFile.ABI_NETBSD -> "netbsd"
                ElfFile.ABI_SOLARIS -> "solaris"
                ElfFile.ABI_AIX -> "aix"
                ElfFile.ABI_IRIX -> "irix"
                ElfFile.ABI_FREEBSD -> "freebsd"
                ElfFile.ABI_TRU64 -> "tru64"
                ElfFile.ABI_MODESTO -> "modesto"
                ElfFile.ABI_OPENBSD -> "openbsd"
                ElfFile.ABI_OPENVMS -> "openvms"
                ElfFile.ABI_NONSTOP -> "nonstop"
                else -> "unknown"
            }
        } catch (e: Exception) {
            // Any parse or read failure is logged and turned into "unknown" rather than thrown.
            Logger.error(e, "Unable to detect operating system of ELF file ${path.fileName}")
            "unknown"
        }
    }

    private fun isELFForSolaris(elfFile: ElfFile): Boolean {
        val hasSolarisVersionSection = elfFile.firstSectionByName(".SUNW_version") != null
        val hasSolarisLibrarySymbols = elfFile.dynamicStringTable?.sequence?.any { it.startsWith("SUNW_0") || it.startsWith("SUNW_1") } == true
        return hasSolarisVersionSection || hasSolarisLibrarySymbols
    }

    // Walks the NUL-separated entries of the string table one after another.
    private val ElfStringTable.sequence: Sequence<String>
        get() = sequence {
            var offset = 0
            var count = 0
            // Each step moves offset past the string and its NUL terminator. For example, "a" at 0
            // puts the next string at 2.
            while (count < numStrings) {
                // A null here throws, and inside computeFlavor that becomes "unknown".
                val s = get(offset)!!
                yield(s)
                count++
                offset += s.length + 1
            }
        }

    companion object {
        /**
         * The regular-file check runs first, so directories and missing paths are never probed.
         */
        fun isElf(path: Path) = path.isRegularFile() && Files.probeContentType(path) == "application/x-elf"

        fun forFile(path: Path) = if (isElf(path)) ElfDetector(path) else null
    }
}
