@file:JvmName("EdgeOneAwareDnsKt")

package com.example.todoapp

import java.net.Inet4Address
import java.net.InetAddress
import okhttp3.Dns

internal fun Dns.lookupIpv4First(hostname: String): List<InetAddress> =
    lookup(hostname).ipv4First()

/**
 * The sort is stable: IPv4 comes first and each family keeps resolver order.
 */
internal fun List<InetAddress>.ipv4First(): List<InetAddress> =
    sortedBy { it !is Inet4Address }.ifEmpty { this }
