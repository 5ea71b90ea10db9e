/*
 * Tests ElfDetector on the running JDK's launcher and on small 64-bit little-endian ELF files
 * built per test, varying the ABI byte, machine value and section names to show where flavour and
 * architecture come from.
 */
package hydraulic.conveyor.osdetect

import dev.hydraulic.types.machines.CPUArchitectures
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.writeBytes
import kotlin.io.path.writeText

class ElfDetectorTest {
    @TempDir
    lateinit var dir: Path

    private val magic = "\u007FELF".toByteArray()

    // A 64-bit little-endian ELF header, its .shstrtab, and one empty section for each name given.
    private fun elf(osAbi: Int = 0, machine: Int = 62, vararg sections: String): Path {
        val names = listOf(".shstrtab") + sections
        // Leading and trailing NULs give offset 0 the empty name and end the last name; with .text
        // added this is 17 bytes, so shoff is 81.
        val strtab = names.joinToString("\u0000", "\u0000", "\u0000").toByteArray()
        val shoff = 64 + strtab.size
        // Room for the 64-byte header, the string table and names.size + 1 section headers, entry
        // 0 being the zeroed null section.
        val b = ByteBuffer.allocate(shoff + 64 * (names.size + 1)).order(ByteOrder.LITTLE_ENDIAN)
        // e_ident after the magic: 64-bit class, little-endian data, version 1, then the ABI byte.
        b.put(magic).put(byteArrayOf(2, 1, 1, osAbi.toByte()))
        b.putShort(16, 2).putShort(18, machine.toShort()).putInt(20, 1).putLong(40, shoff.toLong())
        // e_shstrndx is 1 because the loop puts .shstrtab in the first header after the null one.
        b.putShort(52, 64).putShort(54, 56).putShort(58, 64).putShort(60, (names.size + 1).toShort()).putShort(62, 1)
        b.put(64, strtab)
        var nameOffset = 1
        names.forEachIndexed { i, name ->
            val sh = shoff + 64 * (i + 1)
            b.putInt(sh, nameOffset).putInt(sh + 4, if (i == 0) 3 else 1)
            if (i == 0) b.putLong(sh + 24, 64).putLong(sh + 32, strtab.size.toLong())
            // Each name's offset moves past its text and NUL, so .shstrtab sits at 1 and .text at
            // 11.
            nameOffset += name.length + 1
        }
        return dir.resolve("elf$osAbi-$machine-${sections.size}").apply { writeBytes(b.array()) }
    }

    @Test
    fun `the running JVM's launcher is a glibc Linux ELF of this machine's architecture`() {
        val java = Path.of(System.getProperty("java.home"), "bin", "java")
        assertEquals("application/x-elf", Files.probeContentType(java))
        val detector = ElfDetector.forFile(java)!!
        assertEquals("linux", detector.unixFlavor)
        val expected = mapOf("amd64" to CPUArchitectures.AMD64, "aarch64" to CPUArchitectures.AARCH64)
        assertEquals(expected[System.getProperty("os.arch")], detector.architecture)
    }

    @Test
    fun `files that are not ELF give no detector`() {
        assertNull(ElfDetector.forFile(dir.resolve("a.txt").apply { writeText("hello, world") }))
        // Only the first two magic bytes, too short to match.
        assertNull(ElfDetector.forFile(dir.resolve("short").apply { writeBytes(magic.copyOf(2)) }))
    }

    @Test
    fun `the flavour comes from the ABI byte, the sections, or is unknown`() {
        assertEquals("netbsd", ElfDetector(elf(osAbi = 2)).unixFlavor)
        assertEquals("android", ElfDetector(elf(0, 62, ".text", ".note.android.ident")).unixFlavor)
        assertEquals("unknown", ElfDetector(elf(0, 62, ".text")).unixFlavor)
        // Unlike forFile, the constructor is given just the magic and still answers unknown rather
        // than throwing.
        val magicOnly = dir.resolve("magic").apply { writeBytes(magic) }
        assertEquals("unknown", ElfDetector(magicOnly).unixFlavor)
    }

    @Test
    fun `the architecture comes from e_machine`() {
        assertEquals(CPUArchitectures.AMD64, ElfDetector(elf(machine = 62)).architecture)
        assertEquals(CPUArchitectures.X86, ElfDetector(elf(machine = 3)).architecture)
        assertEquals(CPUArchitectures.UNKNOWN, ElfDetector(elf(machine = 243)).architecture)
    }
}
