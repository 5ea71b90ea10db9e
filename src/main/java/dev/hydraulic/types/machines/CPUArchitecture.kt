package dev.hydraulic.types.machines

// A CPU architecture that a native binary can be built for.
interface CPUArchitecture

// The architectures that the binary detectors tell apart.
enum class CPUArchitectures : CPUArchitecture { AMD64, AARCH64, ARM7, X86, UNKNOWN }
