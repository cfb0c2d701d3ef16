package com.singular.sdk.internal

// IPv6 range partitions for detection of device addresses vs. random or external IP addresses.
internal class AddressRange(
        val prefix: ByteArray,
        val prefixLength: Int)
