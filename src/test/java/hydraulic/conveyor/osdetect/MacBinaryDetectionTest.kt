/*
 * Tests cpuArchitecturesFromMachO on tiny files written as 32-bit words in a chosen byte order,
 * covering thin headers of either width and byte order, a fat header, and inputs that must throw
 * IllegalStateException.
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

class MacBinaryDetectionTest {
    @TempDir
    lateinit var dir: Path

    private fun machO(order: ByteOrder, vararg words: Int): Path {
        val b = ByteBuffer.allocate(4 * words.size).order(order)
        words.forEach { b.putInt(it) }
        // The name comes from the words' hash, so differing word lists normally get their own
        // files.
        return dir.resolve("macho${words.contentHashCode()}").apply { writeBytes(b.array()) }
    }

    @Test
    fun `thin and fat headers give their architectures`() {
        val le64Arm = machO(ByteOrder.LITTLE_ENDIAN, 0xfeedfacf.toInt(), 0x0100000c, 0)
        assertEquals(setOf(CPUArchitectures.AARCH64), cpuArchitecturesFromMachO(le64Arm))
        val be32X86 = machO(ByteOrder.BIG_ENDIAN, 0xfeedface.toInt(), 7, 3)
        assertEquals(setOf(CPUArchitectures.X86), cpuArchitecturesFromMachO(be32X86))
        // Fat entries are five words each (CPU type, subtype, offset, size, alignment); the two
        // CPU types give the expected set.
        val fat = machO(ByteOrder.BIG_ENDIAN, 0xcafebabe.toInt(), 2, 0x01000007, 3, 4096, 100, 12, 0x0100000c, 0, 8192, 100, 14)
        assertEquals(setOf(CPUArchitectures.AMD64, CPUArchitectures.AARCH64), cpuArchitecturesFromMachO(fat))
    }

    @Test
    fun `unknown header, fat count out of range and unsupported CPU type throw`() {
        // Rejected: an unrecognised magic, a fat count of 3 followed by one entry's words, and a
        // CPU type of 18.
        for (bad in listOf(
            machO(ByteOrder.BIG_ENDIAN, 0x7f454c46, 0),
            machO(ByteOrder.BIG_ENDIAN, 0xcafebabe.toInt(), 3, 7, 0, 0, 0, 0),
            machO(ByteOrder.BIG_ENDIAN, 0xfeedfacf.toInt(), 18, 0),
        )) assertThrows(IllegalStateException::class.java) { cpuArchitecturesFromMachO(bad) }
    }
}
