/*
 * Tests the PE helpers on 72-byte files holding just the DOS signature, the PE header pointer, the
 * PE signature and a machine word.
 */
package hydraulic.conveyor.osdetect

import dev.hydraulic.types.machines.CPUArchitectures
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Path
import kotlin.io.path.writeBytes
import kotlin.io.path.writeText

class WindowsBinaryDetectionTest {
    @TempDir
    lateinit var dir: Path

    // "MZ", the PE header's offset at 0x3C, "PE\0\0" there and the machine word after it.
    private fun pe(name: String, machine: Int): Path {
        val b = ByteBuffer.allocate(0x48).order(ByteOrder.LITTLE_ENDIAN)
        // 0x3C holds the PE header's offset, pointed here at 0x40 just past it.
        b.put(0, 'M'.code.toByte()).put(1, 'Z'.code.toByte()).putInt(0x3C, 0x40)
        // Bytes 0x42 and 0x43 stay zero from allocation, completing PE\0\0, so the machine word
        // lands at 0x44.
        b.put(0x40, 'P'.code.toByte()).put(0x41, 'E'.code.toByte()).putShort(0x44, machine.toShort())
        return dir.resolve(name).apply { writeBytes(b.array()) }
    }

    @Test
    fun `exe and dll files starting with MZ are Windows binaries`() {
        // Both an .exe or .dll name, in either case, and the MZ start are needed: c.bin and the
        // text-only d.exe are rejected.
        assertTrue(isFileAWindowsPEBinary(pe("a.exe", 0x8664)))
        assertTrue(isFileAWindowsPEBinary(pe("b.DLL", 0x8664)))
        assertFalse(isFileAWindowsPEBinary(pe("c.bin", 0x8664)))
        assertFalse(isFileAWindowsPEBinary(dir.resolve("d.exe").apply { writeText("hello") }))
    }

    @Test
    fun `the architecture comes from the PE machine type`() {
        assertEquals(CPUArchitectures.AMD64, cpuArchitectureFromPE(pe("amd64.exe", 0x8664)))
        assertEquals(CPUArchitectures.X86, cpuArchitectureFromPE(pe("x86.exe", 0x14c)))
        assertEquals(CPUArchitectures.AARCH64, cpuArchitectureFromPE(pe("arm64.dll", 0xaa64)))
        // A file starting MZ without a PE header gives UNKNOWN rather than throwing.
        assertEquals(CPUArchitectures.UNKNOWN, cpuArchitectureFromPE(dir.resolve("no.exe").apply { writeText("MZ, but no PE") }))
    }
}
