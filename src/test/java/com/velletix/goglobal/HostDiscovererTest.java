/*
 * Tests HostDiscoverer against a real UDP socket bound on loopback to the port the discoverer
 * sends to. Each networked test receives the capabilities request, answers it with a hand-built
 * reply, then polls get_host_list until the discoverer has recorded the host. The @Before step
 * gives the shadowed WifiManager a DHCP address and mask before any discoverer is built, because
 * the constructor sends at once. The other tests drive the host list directly through
 * add_host_entry or resolve names with IPFromURL. Every test calls endDiscoverThread on the
 * discoverer it created.
 */
package com.velletix.goglobal;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HostDiscovererTest {

	/**
	 * Robolectric's application context; the WifiManager whose shadow gets the DHCP data is taken
	 * from it.
	 */
	final Context context = RuntimeEnvironment.getApplication();

	/** The discoverer broadcasts from its constructor: 127.0.0.1 with a full mask keeps that on this machine. */
	@Before
	public void loopbackNetwork() {
		DhcpInfo dhcp = new DhcpInfo();
		// DhcpInfo keeps the first octet in the lowest byte, so 0x7f at the low end is the leading
		// 127.
		dhcp.ipAddress = 0x0100007f;
		dhcp.netmask = 0xffffffff;
		shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
	}

	/** Answers the request as a host named "office" with that role. */
	static void reply(DatagramSocket host, DatagramPacket request, int role) throws Exception {
		// The reply is laid out as one type byte, a name field SMI_MAX_HOSTNAME bytes long, then
		// one role byte at index SMI_MAX_HOSTNAME + 1. The unused part of the name field stays
		// zero after the six bytes of "office".
		byte[] reply = new byte[HostDiscoverer.SMI_MAX_HOSTNAME + 2];
		reply[0] = HostDiscoverer.SI_SERVER_CAPABILITIES;
		System.arraycopy("office".getBytes("US-ASCII"), 0, reply, 1, 6);
		reply[HostDiscoverer.SMI_MAX_HOSTNAME + 1] = (byte) role;
		// Sending to the request's source address and port makes the reply reach the socket the
		// discoverer sent from.
		host.send(new DatagramPacket(reply, reply.length, request.getSocketAddress()));
	}

	@Test
	public void repliesToTheRequestAreCollected() throws Exception {

		// The socket must be bound before the discoverer is constructed, or the request sent from
		// the constructor is lost. The 10-second timeout makes receive fail the test rather than
		// hang.
		try (DatagramSocket host = new DatagramSocket(HostDiscoverer.GG_PORT, InetAddress.getLoopbackAddress())) {
			host.setSoTimeout(10000);
			HostDiscoverer discoverer = new HostDiscoverer(context);
			DatagramPacket request = new DatagramPacket(new byte[64], 64);
			host.receive(request);
			assertEquals(HostDiscoverer.SI_REQUEST_SERVER_CAPABILITIES, request.getData()[0]);
			assertEquals("127.0.0.1", new String(request.getData(), 1, 9, "US-ASCII"));

			// Both replies come from the same address with different roles; the assertions below
			// expect a single entry that keeps the Windows flag.
			reply(host, request, HostDiscoverer.SMI_SERVER_ROLE_HOST | HostDiscoverer.SMI_SERVER_ROLE_WINDOWS);
			reply(host, request, HostDiscoverer.SMI_SERVER_ROLE_PORTAL);

			long end = System.currentTimeMillis() + 10000;
			// With a null array and a zero limit, get_host_list still returns the number of
			// entries, so this polls in 20 ms steps for up to 10 s until the first host is
			// recorded.
			while (discoverer.get_host_list(null, 0) == 0 && System.currentTimeMillis() < end) {
				Thread.sleep(20);
			}
			// The extra 200 ms gives the second reply time to be handled, so the count of 1 below
			// shows that it did not add another entry.
			Thread.sleep(200);
			HostDiscoverer.host_entry_t[] hosts = new HostDiscoverer.host_entry_t[2];
			assertEquals(1, discoverer.get_host_list(hosts, 2));
			assertEquals("office", hosts[0].host_name);
			assertEquals("127.0.0.1", hosts[0].ip_address_string);
			assertTrue(hosts[0].is_windows_host);
			// find_host_by_address takes the numeric form from ip_address_to_ulong and returns the
			// very object the list handed out.
			assertSame(hosts[0], discoverer.find_host_by_address(HostDiscoverer.ip_address_to_ulong("127.0.0.1")));
			discoverer.endDiscoverThread();
		}
	}

	@Test
	public void aHostThatAnswersItsVerificationIsListed() throws Exception {
		try (DatagramSocket host = new DatagramSocket(HostDiscoverer.GG_PORT, InetAddress.getLoopbackAddress())) {
			host.setSoTimeout(10000);
			HostDiscoverer discoverer = new HostDiscoverer(context);
			DatagramPacket request = new DatagramPacket(new byte[64], 64);
			host.receive(request);
			// The verification packet is a second capabilities request sent straight to the given
			// address, so this socket receives it after the constructor's request.
			discoverer.send_verification_packet(HostDiscoverer.ip_address_to_ulong("127.0.0.1"));
			host.receive(request);
			assertEquals(HostDiscoverer.SI_REQUEST_SERVER_CAPABILITIES, request.getData()[0]);
			// the discoverer records the pending host right after it sends the packet
			Thread.sleep(300);

			reply(host, request, HostDiscoverer.SMI_SERVER_ROLE_HOST);

			long end = System.currentTimeMillis() + 3000;
			while (discoverer.get_host_list(null, 0) == 0 && System.currentTimeMillis() < end) {
				Thread.sleep(20);
			}
			HostDiscoverer.host_entry_t[] hosts = new HostDiscoverer.host_entry_t[1];
			assertEquals(1, discoverer.get_host_list(hosts, 1));
			assertEquals("office", hosts[0].host_name);
			// A loopback round trip can finish within one clock tick, so only a non-negative
			// latency is asserted.
			assertTrue(hosts[0].latency >= 0);
			discoverer.endDiscoverThread();
		}
	}

	@Test
	public void hostListStaysInDescendingOrderWithoutDuplicates() throws Exception {
		HostDiscoverer discoverer = new HostDiscoverer(context);
		// Stopping the thread and clearing the list leaves only the entries added below, with no
		// answers arriving from the constructor's request.
		discoverer.endDiscoverThread();
		discoverer.clear_host_list();
		assertTrue(discoverer.add_host_entry(true, 10, "ten", "0.0.0.10", false, 5));
		assertTrue(discoverer.add_host_entry(true, 30, "thirty", "0.0.0.30", true, 5));
		// An entry added with false as its first argument still returns true, but it is neither
		// listed nor found by address, as the checks for 20 show.
		assertTrue(discoverer.add_host_entry(false, 20, "twenty", null, false, 5));
		// A second entry for address 30 is refused, and the first name "thirty" is kept.
		assertFalse(discoverer.add_host_entry(true, 30, "again", null, false, 5));
		assertTrue(discoverer.add_host_entry(true, 1, "one", null, false, 5));

		HostDiscoverer.host_entry_t[] hosts = new HostDiscoverer.host_entry_t[4];
		// The three listed entries come back in descending address order (30, 10, 1), not in the
		// order they were added.
		assertEquals(3, discoverer.get_host_list(hosts, 4));
		// A limit of 1 caps both the entries copied and the count returned.
		assertEquals(1, discoverer.get_host_list(new HostDiscoverer.host_entry_t[1], 1));
		assertEquals("thirty", hosts[0].host_name);
		assertEquals("ten", hosts[1].host_name);
		assertEquals("one", hosts[2].host_name);
		assertNull(discoverer.find_host_by_address(20));
		assertSame(hosts[1], discoverer.find_host_by_address(10));
		assertEquals("1.2.3.4", HostDiscoverer.ulong_to_ip_address(HostDiscoverer.ip_address_to_ulong("1.2.3.4")));
	}

	@Test
	public void aNameTakesItsIPv4AddressEvenWhenThatWasFoundBefore() throws Exception {
		HostDiscoverer discoverer = new HostDiscoverer(context);
		discoverer.add_host_entry(true, HostDiscoverer.ip_address_to_ulong("127.0.0.1"), "office", "127.0.0.1", true, 5);

		List<Throwable> crashes = new CopyOnWriteArrayList<Throwable>();
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		// Lookups run on other threads, whose exceptions would not fail the test by themselves.
		// Collecting them through the default handler lets the final assertion catch them, and the
		// finally block restores the old handler for later tests.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		try {
			// an IPv6-only name is not listed, and the lookups run on in order
			discoverer.IPFromURL("::1");
			discoverer.IPFromURL("127.0.0.1");
			long end = System.currentTimeMillis() + 10000;
			// get_ip_from_url returns an empty string until a lookup for that name has stored its
			// address.
			while (discoverer.get_ip_from_url("127.0.0.1").isEmpty() && System.currentTimeMillis() < end) {
				Thread.sleep(20);
			}
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
		assertEquals("127.0.0.1", discoverer.get_ip_from_url("127.0.0.1"));
		assertEquals(1, discoverer.get_host_list(null, 0));
		// Comparing against an empty list makes a failure print every exception that was caught.
		assertEquals(new ArrayList<Throwable>(), crashes);
		discoverer.endDiscoverThread();
	}
}
