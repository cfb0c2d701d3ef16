/*
 * Picks one IPv6 address of the device to report, or null. It walks every network the
 * ConnectivityManager lists and ranks each by transport: Wi-Fi first, then cellular, with VPN and
 * other transports excluded. For a network that beats the current best, it takes the first address
 * that passes isUsableIpv6Address. That check accepts a 16-byte address only inside 2000::/3 and
 * outside each excluded range. Any throwable is caught, logged and collected as an error code, and
 * the result becomes null.
 */
package com.singular.sdk.internal

import android.annotation.SuppressLint
import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.NetworkCapabilities
import java.net.Inet6Address
import java.net.InetAddress

object SingularNetworkInterface {

    private val logger: SingularLog = SingularLog.getLogger("SingularNetworkInterface")

    private const val WIFI_PRIORITY = 0
    private const val CELLULAR_PRIORITY = 1
    /**
     * Serves as both the starting best and the exclusion mark; since the loop skips priority >=
     * bestPriority, a network ranked here can never be chosen.
     */
    private const val UNUSED_PRIORITY = Int.MAX_VALUE

    private const val IPV6_ADDRESS_LENGTH = 16

    // 2000::/3
    private val globalUnicastRange = AddressRange(byteArrayOf(0x20.toByte()), 3)

    // 2001::/23, 2001:0DB8::/32, 3FFF::/20
    private val nonDeviceRanges = listOf(
            AddressRange(byteArrayOf(0x20.toByte(), 0x01.toByte(), 0), 23),
            AddressRange(byteArrayOf(0x20.toByte(), 0x01.toByte(), 0x0D.toByte(), 0xB8.toByte()), 32),
            AddressRange(byteArrayOf(0x3F.toByte(), 0xFF.toByte(), 0), 20))

    /**
     * Search through all networks and return the usable global unicast IPv6 address of the
     * best-priority network.
     * - Wifi is preferred over cellular.
     * - Virtual private network interface is not used at all.
     * - Among networks of equal priority, the first one with a usable address is kept.
     * - Within each network, the first usable address in the address list is chosen.
     *
     * @return the host address string of the chosen IPv6 address, or null if no valid
     * address was found
     */
    @SuppressLint("MissingPermission")
    @JvmStatic
    fun ipv6Address(context: Context?): String? {
        return try {
            if (context == null) {
                logger.debug("ipv6Address: context null, returning null.")
                return null
            }
            val connectivityManager =
                context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            if (connectivityManager == null) {
                logger.debug("ipv6Address: connectivityManager null, returning null.")
                return null
            }

            var bestPriority = UNUSED_PRIORITY
            var bestAddress: ByteArray? = null
            for (network in connectivityManager.allNetworks) {
                val priority = priorityOf(connectivityManager.getNetworkCapabilities(network))
                // The strict comparison keeps the first network found at a given rank; a later
                // network of equal rank never replaces it.
                if (priority >= bestPriority) continue
                // A better-ranked network with no usable address leaves bestPriority unchanged, so
                // a later network of that rank can still win.
                val address = firstUsableAddress(connectivityManager.getLinkProperties(network)) ?: continue
                bestPriority = priority
                bestAddress = address
            }
            val resultBytes: ByteArray = bestAddress ?: return null
            InetAddress.getByAddress(resultBytes).hostAddress
        } catch (throwable: Throwable) {
            SingularInstance.collectError("e183")
            logger.debug("ipv6Address: failed with exception: " + Utils.formatException(throwable))
            null
        }
    }

    private fun priorityOf(capabilities: NetworkCapabilities?): Int {
        // VPN is tested first so that a VPN also reporting Wi-Fi transport is excluded rather than
        // ranked as Wi-Fi.
        if (capabilities == null || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN))
            return UNUSED_PRIORITY
        return when {
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> WIFI_PRIORITY
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> CELLULAR_PRIORITY
            else -> UNUSED_PRIORITY
        }
    }

    private fun firstUsableAddress(linkProperties: LinkProperties?): ByteArray? {
        return linkProperties?.linkAddresses
            ?.asSequence()
            ?.map { it.address }
            ?.find { addr ->
                addr is Inet6Address && isUsableIpv6Address(addr.address)
            }
            ?.address
    }

    @JvmStatic
    fun isUsableIpv6Address(address: ByteArray?): Boolean {
        // The length check rejects 4-byte IPv4 arrays and guarantees that isAddressInRange can
        // index up to byte 3.
        if (address == null || address.size != IPV6_ADDRESS_LENGTH) return false
        return isAddressInRange(address, globalUnicastRange) &&
                !nonDeviceRanges.any { isAddressInRange(address, it) }
    }

    private fun isAddressInRange(address: ByteArray, range: AddressRange): Boolean {
        // For prefixLength 23, wholeBytes is 2 and remainingBits is 7, so bytes 0–1 must equal
        // 0x20 0x01 and the top 7 bits of byte 2 must match. This is why prefixes with a partial
        // byte carry an extra trailing byte.
        val wholeBytes = range.prefixLength / 8
        val remainingBits = range.prefixLength % 8

        for (i in 0 until wholeBytes) {
            if (address[i] != range.prefix[i]) return false
        }
        if (remainingBits == 0) return true

        // For 3 bits the mask is 0xE0, so the 2000::/3 prefix byte 0x20 matches first bytes 0x20
        // through 0x3F. Masking also drops the sign extension from toInt on bytes 0x80 and above.
        val mask = ((0xFF shl (8 - remainingBits)) and 0xFF)
        return (address[wholeBytes].toInt() and mask) == (range.prefix[wholeBytes].toInt() and mask)
    }
}
