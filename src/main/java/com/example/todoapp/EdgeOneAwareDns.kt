/*
 * Resolves hostnames for OkHttp, sending two fixed hosts through DNS-over-HTTPS resolvers tried in
 * order and every other host through the system resolver. For EDGEONE_HOST, any answer equal to
 * STALE_ORIGIN_IP is discarded, and the lookup fails if nothing else remains. Every returned list
 * puts IPv4 addresses first.
 */
package com.example.todoapp

import java.net.Inet4Address
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import okhttp3.Dns
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.dnsoverhttps.DnsOverHttps

class EdgeOneAwareDns(
    private val dohResolvers: List<Dns>,
    private val systemDns: Dns = Dns.SYSTEM,
) : Dns {
    override fun lookup(hostname: String): List<InetAddress> {
        return when {
            hostname.equals(EDGEONE_HOST, ignoreCase = true) -> lookupEdgeOne(hostname)
            hostname.equals(API_HOST, ignoreCase = true) -> lookupViaDoh(hostname)
            else -> systemDns.lookupIpv4First(hostname)
        }
    }

    private fun lookupEdgeOne(hostname: String): List<InetAddress> {
        val staleOrigin = InetAddress.getByName(STALE_ORIGIN_IP)
        for (resolver in dohResolvers) {
            // runCatching turns any resolver failure into an empty list, so the next resolver, or
            // finally the system lookup, is tried.
            val addresses = runCatching { resolver.lookup(hostname) }
                .getOrDefault(emptyList())
                .filter { it != staleOrigin }
                .ipv4First()
            if (addresses.isNotEmpty()) return addresses
        }

        // Unlike the DoH lookups, a failure of the system lookup propagates to the caller.
        val systemAddresses = systemDns.lookup(hostname)
            .filter { it != staleOrigin }
            .ipv4First()
        if (systemAddresses.isNotEmpty()) return systemAddresses

        throw UnknownHostException("$hostname resolved only to stale origin $STALE_ORIGIN_IP")
    }

    private fun lookupViaDoh(hostname: String): List<InetAddress> {
        for (resolver in dohResolvers) {
            val addresses = runCatching { resolver.lookup(hostname) }
                .getOrDefault(emptyList())
                .ipv4First()
            if (addresses.isNotEmpty()) return addresses
        }
        // Reached when every DoH resolver failed or returned nothing; no stale-address filtering
        // applies on this path.
        return systemDns.lookupIpv4First(hostname)
    }

    companion object {
        private const val EDGEONE_HOST = "edge.example"
        private const val API_HOST = "backend.example"
        private const val STALE_ORIGIN_IP = "203.0.113.10"

        fun create(systemDns: Dns = Dns.SYSTEM): EdgeOneAwareDns {
            // The shared client limits each DoH query to 5 seconds to connect and 10 seconds
            // overall.
            val bootstrapClient = OkHttpClient.Builder()
                .connectTimeout(5, TimeUnit.SECONDS)
                .callTimeout(10, TimeUnit.SECONDS)
                .build()
            val doh = DnsOverHttps.Builder()
                .client(bootstrapClient)
                .url("https://doh.pub/dns-query".toHttpUrl())
                .bootstrapDnsHosts(InetAddress.getByName("1.12.12.12"), InetAddress.getByName("120.53.53.53"))
                .build()
            val aliDoh = DnsOverHttps.Builder()
                .client(bootstrapClient)
                .url("https://dns.alidns.com/dns-query".toHttpUrl())
                .bootstrapDnsHosts(InetAddress.getByName("223.5.5.5"), InetAddress.getByName("223.6.6.6"))
                .build()
            return EdgeOneAwareDns(listOf(doh, aliDoh), systemDns)
        }
    }
}

internal fun Dns.lookupIpv4First(hostname: String): List<InetAddress> =
    lookup(hostname).ipv4First()

/**
 * A stable sort on a key that is false for IPv4: [v6a, v4b, v6c, v4d] becomes [v4b, v4d, v6a,
 * v6c], keeping the original order within each family.
 */
internal fun List<InetAddress>.ipv4First(): List<InetAddress> =
    sortedBy { it !is Inet4Address }.ifEmpty { this }
