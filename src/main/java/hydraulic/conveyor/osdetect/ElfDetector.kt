package hydraulic.conveyor.osdetect

import dev.hydraulic.types.machines.CPUArchitecture
import dev.hydraulic.types.machines.CPUArchitectures
import net.fornwall.jelf.ElfFile
import net.fornwall.jelf.ElfNoteSection
import net.fornwall.jelf.ElfStringTable
import org.tinylog.kotlin.Logger
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.inputStream
import kotlin.io.path.isRegularFile

class ElfDetector(val path: Path) {
    init {
        require(isElf(path))
    }

    val architecture: CPUArchitecture by lazy {
        val elf = path.inputStream().use { ElfFile.from(it) }
        when (elf.e_machine.toInt()) {
            62 -> CPUArchitectures.AMD64    // EM_X86_64
            183 -> CPUArchitectures.AARCH64 // EM_AARCH64
            40 -> CPUArchitectures.ARM7     // EM_ARM
            3 -> CPUArchitectures.X86       // EM_386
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
            if (elf.dynamicStringTable?.sequence?.any { it.startsWith("GLIBC_") } == true)
                return "linux"
            val abiMark = elf.firstSectionByName(".note.ABI-tag")
            if (abiMark != null) {
                when ((abiMark as ElfNoteSection).descriptorAsGnuAbi().operatingSystem) {
                    0 -> return "linux"
                    2 -> return "solaris"
                    3 -> return "freebsd"
                }
            }
            if (isELFForSolaris(elf))
                return "solaris"
            if (elf.firstSectionByName(".note.android.ident") != null)
                return "android"
            if ( elf.dynamicSection?.neededLibraries?.any { it.startsWith("libc.musl") || it == "libc.so" } == true)
                return "linux-muslc"
            if (elf.stringTable?.sequence?.any { it.contains("FBSD_") } == true ||
                elf.dynamicStringTable?.sequence?.any { it.startsWith("FBSD_1") } == true)
                return "freebsd"
            if (elf.dynamicStringTable?.sequence?.any { it.startsWith("DF") && it.drop(2).all { it.isDigit() || it == '.' } } == true)
                return "dragonflybsd"
            if (elf.firstSectionByName(".note.openbsd.ident") != null)
                return "openbsd"
            if (elf.ei_osabi == 0.toByte() ||  // UNIX System V
                elf.ei_osabi == 3.toByte()) // Linux
                return "unknown"
            Logger.debug { "ELF library with non-Linux ABI marker ${elf.ei_osabi}: $path" }
            when (elf.ei_osabi) {
                1.toByte() -> "hpux"
                2.toByte() -> "netbsd"
                6.toByte() -> "solaris"
                7.toByte() -> "aix"
                8.toByte() -> "irix"
                9.toByte() -> "freebsd"
                10.toByte() -> "tru64"
                11.toByte() -> "modesto"
                12.toByte() -> "openbsd"
                13.toByte() -> "openvms"
                14.toByte() -> "nonstop"
                else -> "unknown"
            }
        } catch (e: Exception) {
            Logger.error(e, "Unable to detect operating system of ELF file ${path.fileName}")
            "unknown"
        }
    }

    private fun isELFForSolaris(elfFile: ElfFile): Boolean {
        val hasSolarisInstallerSection = elfFile.firstSectionByName(".SUNW_version") != null
        val hasSolarisLibrarySymbols = elfFile.dynamicStringTable?.sequence?.any { it.startsWith("SUNW_0") || it.startsWith("SUNW_1") } == true
        return hasSolarisInstallerSection || hasSolarisLibrarySymbols
    }

    // Walks the NUL-separated entries of the string table one after another.
    private val ElfStringTable.sequence: Sequence<String>
        get() = sequence {
            var offset = 0
            var count = 0
            while (count < numStrings) {
                val s = get(offset)!!
                yield(s)
                count++
                offset += s.length + 1
            }
        }

    companion object {
        fun isElf(path: Path) = path.isRegularFile() && Files.probeContentType(path) == "application/x-elf"

        fun forFile(path: Path) = if (isElf(path)) ElfDetector(path) else null
    }
}
