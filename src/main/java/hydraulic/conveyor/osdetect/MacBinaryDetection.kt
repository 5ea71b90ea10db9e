package hydraulic.conveyor.osdetect

import dev.hydraulic.types.machines.CPUArchitecture
import dev.hydraulic.types.machines.CPUArchitectures
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.FileChannel
import java.nio.file.Path

private const val MH_MAGIC: Int = 0xfeedface.toInt()    /* the mach magic number */
/**
 * A CIGAM value is the magic read in the wrong byte order, which means the header is
 * little-endian.
 */
private const val MH_CIGAM: Int = 0xcefaedfe.toInt()    /* NXSwapInt(MH_MAGIC) */
private const val MH_MAGIC_64: Int = 0xfeedfacf.toInt() /* the 64-bit mach magic number */
private const val MH_CIGAM_64: Int = 0xcffaedfe.toInt() /* NXSwapInt(MH_MAGIC_64) */
private const val FAT_MAGIC: Int = 0xcafebabe.toInt()    /* fat binary marker */

private const val MACHO_CPU_ARCH_ABI64 = 0x01000000
private const val MACHO_CPU_ARCH_X86 = 7
private const val MACHO_CPU_ARCH_ARM = 12

@OptIn(ExperimentalUnsignedTypes::class)
@Throws(IOException::class)
fun cpuArchitecturesFromMachO(path: Path): Set<CPUArchitecture> {
    // Only the first 1024 bytes are read. A shorter file makes the later getInt calls throw
    // BufferUnderflowException.
    val buf = ByteBuffer.allocate(1024)
    FileChannel.open(path).use { it.read(buf) }
    buf.flip()
    val header = buf.getInt() // Get magic + endianness info.

    // Fat headers are only partly parsed: at most two slices are accepted.
    if (header == FAT_MAGIC) {
        val result = HashSet<CPUArchitecture>()
        // Fat headers are big-endian whatever the slices use.
        buf.order(ByteOrder.BIG_ENDIAN)

        // parse a fat_header
        val nfat = buf.getInt()
        if (nfat !in 1..2) throw IllegalStateException("Corrupt fat binary in $path, $nfat CPU architectures?")

        for (i in 0 until nfat) {
            result.add(readArchFromMachOBuffer(buf, header, path))

            // Each fat_arch entry is 20 bytes: the 4-byte cputype just read plus 16 skipped.
            buf.position(buf.position() + 16)  // skim over cpusubtype, offset, size, align
        }
        return result
    }

    // First four bytes encode 32/64 bit and endianness. Parse the mach_header or mach_header_64
    buf.order(when (header) {
        MH_CIGAM, MH_CIGAM_64 -> ByteOrder.LITTLE_ENDIAN
        MH_MAGIC, MH_MAGIC_64 -> ByteOrder.BIG_ENDIAN
        else -> throw IllegalStateException("Unknown Mach-O header in $path: ${header.toUInt().toString(16)}")
    })
    // In a thin header the cputype directly follows the magic.
    return setOf(readArchFromMachOBuffer(buf, header, path))
}

@OptIn(ExperimentalUnsignedTypes::class)
private fun readArchFromMachOBuffer(buf: ByteBuffer, header: Int, path: Path): CPUArchitecture {
    val type = buf.getInt()
    // Only the CPU type is examined, not the subtype.
    return when (type) {
        // The 64-bit flag is ORed into the base type, e.g. 7 | 0x01000000 = 0x01000007 for AMD64.
        MACHO_CPU_ARCH_X86 or MACHO_CPU_ARCH_ABI64 -> CPUArchitectures.AMD64
        MACHO_CPU_ARCH_ARM or MACHO_CPU_ARCH_ABI64 -> CPUArchitectures.AARCH64
        MACHO_CPU_ARCH_X86 -> CPUArchitectures.X86
        MACHO_CPU_ARCH_ARM -> CPUArchitectures.ARM7
        else -> throw IllegalStateException("Unsupported Mach-O CPU type (0x${type.toUInt().toString(16)} / ${header.toUInt().toString(16)}) in ${path.fileName}, please report this.")
    }
}
