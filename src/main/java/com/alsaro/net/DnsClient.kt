/*
 * Looks up the A record for a host name through a chosen DNS server on a background thread, then
 * logs the first address returned. runTest builds a client bound to displayResults and hands its
 * query to a shared cached thread pool. query resolves the name with dnsjava and posts the result
 * through UiThread, where displayResults writes an info log.
 */
package com.alsaro.net

import com.alsaro.Logger

import java.net.InetAddress
import java.util.concurrent.Executor
import java.util.concurrent.Executors

import org.xbill.DNS.ARecord
import org.xbill.DNS.Lookup
import org.xbill.DNS.SimpleResolver

import utils.UiThread

// A DNS client that does queries  in the background with a caller callback
internal class DnsClient private constructor(
    private val dnsServer: String?,
    private val targetUrl: String,
    private val displayCallback: (String, String, InetAddress?) -> Unit
) {
    private fun query() {
        try {
            val lookup = Lookup(targetUrl)
            // A null server falls back to a resolver at 127.0.0.1.
            val resolver = if (null != dnsServer) SimpleResolver(dnsServer)
            else SimpleResolver("127.0.0.1")

            // Apply the dns server we're using
            lookup.setResolver(resolver)
            val resolverAddress = resolver
                .getAddress()
            // what was used
            val usedDns: String = resolverAddress.getAddress()
                .getHostAddress() ?: ""
            // run returns null when the lookup fails, which gives a null address and the "no
            // entries" log; only the first record is used.
            val records = lookup.run()
            // get a list of our results and take the first one
            val addr = (records?.getOrNull(0) as ARecord?)
                ?.getAddress()
            UiThread.post {
                displayCallback(usedDns, targetUrl, addr)
            }
        } catch (ex: Exception) {
            // Any exception in the lookup, including building the resolver, is logged here and the
            // display callback is not called.
            Logger.error(this, "Unable to make dns query to $dnsServer for $targetUrl", ex)
        }
    }

    companion object {
        /**
         * Shared by all requests; a cached pool reuses idle threads and creates new ones when
         * needed.
         */
        private val executor: Executor = Executors.newCachedThreadPool()

        fun runTest(
            dnsServer: String,
            targetUrl: String
        ) {
            // runs the test in a background thread
            val request = DnsClient(
                dnsServer,
                targetUrl, ::displayResults
            );
            executor.execute { request.query() }
        }

        private fun displayResults(dnsUsed: String, requestedUrl: String, address: InetAddress?) {
            if (address == null) {
                Logger.info(
                    this,
                    "DNS: no entries returned, for $requestedUrl, using $dnsUsed"
                )
            } else {
                Logger.info(
                    this,
                    "DNS: " + address.getHostAddress() + " returned, for " + requestedUrl + ", using " + dnsUsed
                )
            }
        }
    }
}
