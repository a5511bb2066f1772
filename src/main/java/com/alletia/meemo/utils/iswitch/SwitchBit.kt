package com.alletia.meemo.utils.iswitch

/** Bits of the server's switch word (PB config "switch_bits"). */
enum class SwitchBit(val bit: Int) {
    LAUNCH_SDK_START(0)
}
