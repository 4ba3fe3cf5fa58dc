package com.velletix.goglobal;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;

// A threaded class for broadcasting information requests to the local subnet, and
// receiving and collecting the responses from the computers on the local LAN
public class HostDiscoverer {
	static final int GG_PORT = 491;
	static final int GG_SESSION_MANAGER_PORT = 10491;
	static final int SMI_MAX_HOSTNAME = 260;
	static final int SMI_SERVER_ROLE__UNKNOWN = 0x00; // Unknown type of server
	static final int SMI_SERVER_ROLE_APP_INDEPENDENT = 0x01; // Application independent xserver (active or passive - doesn't matter in this role)
	static final int SMI_SERVER_ROLE_APP_RELAYED = 0x02; // Application relayed (passive) xserver
	static final int SMI_SERVER_ROLE_RELAY = 0x03; // Raw relay server
	static final int SMI_SERVER_ROLE_PROXY = 0x04; // Proxy server
	static final int SMI_SERVER_ROLE_HOST = 0x05; // Host server
	static final int SMI_SERVER_ROLE_PORTAL = 0x06; // Application Portal
	/**
	 * In the role byte, the low six bits hold the role and bits 0x40 and 0x80 flag the host
	 * platform.
	 */
	static final int SMI_SERVER_ROLE_WINDOWS = 0x40; // Flag indicating the server is running on a Windows host - used with SMI_SERVER_ROLE_HOST
	static final int SMI_SERVER_ROLE_UNIX = 0x80; // Flag indicating the server is running on a Unix host - used with SMI_SERVER_ROLE_HOST
	static final int BROADCAST_TIME_INTERVAL = 5;
	
	static final int SI_NOTIFY_HOSTINFO = 0x1F; // send by a host indicating its name, type and a small set of capabilities
	static final int SI_REQUEST_SERVER_CAPABILITIES = 0x27; // used by Discoverers to broadcast requests for servers, used by Discoverable Servers upon receipt of this event type to broadcast their capabilities received by a host
	static final int SI_SERVER_CAPABILITIES = 0x28; // response to SI_REQUEST_SERVER_CAPABILITIES, sent by the host in response to SI_REQUEST_SERVER_CAPABILITIES
	static final int SI_MAX_HOSTNAME_LENGTH = 16; // Max number of one-byte characters in string representing the hostname
		
	Context m_Context; // The calling context of the discoverer object
	DatagramSocket m_Socket; // This is initialized to handle the broadcast socket and all subsequent broadcasts listening
	long m_broadcastStartTime;
	
	private boolean shutdown_flag;
		
	/**
	 * Kept sorted by ip_address, highest first. add_host_entry inserts in that order, and
	 * find_host_by_address stops early because of it. All access goes through synchronized
	 * methods.
	 */
	private ArrayList<host_entry_t> host_list;
	
	// The discoverer constructor starts the thread upon initializing
	HostDiscoverer(Context context)
	{
		m_Context = context;
		shutdown_flag = false;
		host_list = new ArrayList<host_entry_t>();
		
		// If the first socket is in use, keep trying sockets until one is available
		m_Socket = null;
		
		// The loop ends as soon as a socket is created. Broadcast must be enabled to send to the
		// subnet broadcast address.
		for (int socketPort = GG_SESSION_MANAGER_PORT; socketPort < 65535 && m_Socket == null; socketPort++ )
		{
			try {
				m_Socket = new DatagramSocket();
				if (m_Socket != null) {
					m_Socket.setBroadcast(true);
				}
			} catch (SocketException e) {
				e.printStackTrace();
			}
		}
		
		// TODO: determine if it is even a good idea to start the Discoverer thread from the constructor
		// Start the socket thread
		if (m_Socket != null) {
			Thread discoverThread = new Thread(new Runnable() {
				public void run() {
					discoverer_thread(); // Starts the discovery thread on a separate thread
					}
			});
			discoverThread.setPriority(discoverThread.getThreadGroup().getMaxPriority());
			discoverThread.start();
		}
	}
	
	public void endDiscoverThread() {
		// Closing the socket makes a blocked receive() fail, so the discovery loop wakes, gets
		// null and sees the flag.
		shutdown_flag = true;
		if (m_Socket != null) {
			m_Socket.close();
			m_Socket = null;
		}
	}
	
	/**
	 * Sends one broadcast, then records every valid reply as a discovered host until shutdown.
	 */
	void discoverer_thread()
	{
		// Latency of each reply is measured from this time; initiate_rescan resets it.
		m_broadcastStartTime = System.currentTimeMillis();
		
		send_broadcast();
		
		while (!shutdown_flag)
		{
			long latency;
		
			inPacket in;
			in = get_broadcast_packet();
			if (in != null)
			{
				long after = System.currentTimeMillis();
				
				// A clock that moved backwards gives latency 0 rather than a negative value.
				if (after < m_broadcastStartTime)
				{
					latency = 0;
				}
				else
				{
					latency = after - m_broadcastStartTime;
				}
				
				add_host_entry(true, in.ipAddressNumber, in.hostName, in.ipAddress, in.isWindows, latency);
			}
		}
	}

	public class host_entry_t
	{
		long ip_address;
		long time_request_sent;
		int latency;
		String host_name;
		String ip_address_string;
		boolean is_windows_host;
		boolean discovered;
	};
	
	public class inPacket
	{
		String ipAddress;
		long ipAddressNumber;
		boolean isWindows;
		String hostName;
	};
	
	/**
	 * Relies on descending order: once an entry below network_address is seen, no match can
	 * follow. Returns only entries that were discovered or have a latency other than -1; otherwise
	 * null.
	 */
	public synchronized host_entry_t find_host_by_address(long network_address)
	{
		host_entry_t entry = null;
		for (int i = 0; i < host_list.size();)
		{
			entry = host_list.get(i++);
			if (entry.ip_address < network_address)
			{
				entry = null;
				break;
			}
			
			if (entry.ip_address == network_address)
			{
				if ((entry.discovered) || (entry.latency != -1))
				{
					break;
				}
			}
			
			entry = null;
		}
		return entry;
	}
	
	/**
	 * This function is used to gracefully handle cases where the public hosts list may be added to/modified in a different thread while
	 * the calling thread happens to be in the middle of reading or writing from the host list.  This same mutex should be used for all
	 * read or write access to the host list in this class.
	 */
	public synchronized int get_host_list(host_entry_t[] hostArray, int maxHostsToAdd)
	{
		int counter = 0;
		// With a null array only discovered entries are counted, so a caller can size the array
		// first. A supplied array gets at most maxHostsToAdd of them.
		if (hostArray == null)
		{
			for (int i = 0; i < host_list.size(); i++)
			{
				host_entry_t currentEntry = host_list.get(i);
				if (currentEntry.discovered)
				{
					counter++;
				}
			}
		}
		else
		{
			for (int i = 0; i < host_list.size() && counter < maxHostsToAdd; i++)
			{
				host_entry_t currentEntry = host_list.get(i);
				if (currentEntry.discovered)
				{
					hostArray[counter] = currentEntry;
					counter++;
				}
			}
		}
		
		return counter;
	}
	
	// This function broadcasts an information request packet to the local subnet.
	public void send_broadcast()
	{
		try {
			if (m_Socket != null)
			{
				byte[] broadcast_msg; 
				
				// Message layout: byte 0 is the request type, followed by up to 16 bytes of this
				// device's address text. Unused bytes stay 0.
				broadcast_msg = new byte[1 + SI_MAX_HOSTNAME_LENGTH];
				broadcast_msg[0] = SI_REQUEST_SERVER_CAPABILITIES;
				
			 	WifiManager wifi = (WifiManager)m_Context.getSystemService(Context.WIFI_SERVICE);
			    DhcpInfo dhcp = wifi.getDhcpInfo();
			    String hostname = Dhcp_ulong_to_ip_address(dhcp.ipAddress);
			    char[] hostNameChars = hostname.toCharArray();
			    for (int i = 0; i < SI_MAX_HOSTNAME_LENGTH && i < hostname.length(); i++)
			    {
			        broadcast_msg[i+1] = (byte)hostNameChars[i];
			    }				

				int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
				
				byte[] quads = new byte[4];
				for (int k = 0; k < 4; k++)
				  quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
				
				InetAddress inetAddr;
				inetAddr = InetAddress.getByAddress(quads);
				DatagramPacket packet;
				packet = new DatagramPacket(broadcast_msg, broadcast_msg.length, inetAddr, GG_PORT);
				m_Socket.send(packet);
			}
		} 
		catch (UnknownHostException e) {
			e.printStackTrace();
		} 
		catch (SocketException e) {
			e.printStackTrace();
		} 
		catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	
	public inPacket
	get_broadcast_packet()
	{
		byte[] msg = new byte[335];
		DatagramPacket pack = new DatagramPacket(msg, msg.length);
				
		try {
			// If receive fails, for example because the socket was closed, the packet has no
			// address and null is returned.
			m_Socket.receive(pack);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// Get who the packet is from
		InetAddress fromAddress = pack.getAddress();
		if (fromAddress == null)
		{
			return null;
		}
		else
		{
			inPacket packet_in = new inPacket();
			byte[] data;
			
			packet_in.ipAddress = fromAddress.getHostAddress();
			packet_in.ipAddressNumber = ip_address_to_ulong(packet_in.ipAddress);
			data = pack.getData();
			
			// Reply layout: byte 0 is the type, bytes 1..260 hold a NUL-terminated host name, and
			// byte 261 holds role and platform flags.
			if (data[0] == SI_SERVER_CAPABILITIES)
			{
				// If neither platform flag is set, isWindows keeps its default of false.
				if ((data[SMI_MAX_HOSTNAME+1] & SMI_SERVER_ROLE_WINDOWS) == SMI_SERVER_ROLE_WINDOWS)
				{
					packet_in.isWindows = true;
				}
				else if ((data[SMI_MAX_HOSTNAME+1] & SMI_SERVER_ROLE_UNIX) == SMI_SERVER_ROLE_UNIX)
				{
					packet_in.isWindows = false;
				}

				// 0x3F strips the platform flags. Only host and proxy roles are reported; every
				// other reply gives null.
				if (((data[SMI_MAX_HOSTNAME+1] & 0x3F) == SMI_SERVER_ROLE_HOST) ||
					((data[SMI_MAX_HOSTNAME+1] & 0x3F) == SMI_SERVER_ROLE_PROXY))
				{					
				    char[] pNameChars = new char[SMI_MAX_HOSTNAME];
				    
				    int nameLength = 0;
				    // Reads until the first 0 byte or 260 bytes, whichever comes first.
				    for (int i = 0; i < SMI_MAX_HOSTNAME; i++)
				    {
				    	pNameChars[i] = (char)data[i+1];
				    	if (data[i+1] == 0)
				    	{
				    		break;
				    	}
				    	nameLength++;
				    }
					
					packet_in.hostName = new String(pNameChars, 0, nameLength);
					
					return packet_in;
				}
			}
		}

		return null;
	}
	
	public void send_verification_packet(long networkAddress)
	{
		new SendVerificationPacketWorker().execute(networkAddress);
	}
	
	private class SendVerificationPacketWorker extends AsyncTask<Long, Void, Void>
	{
	    @Override
		protected Void doInBackground(Long... networkAddress) {
			try {
				if (m_Socket != null)
				{
					byte[] broadcast_msg; 
					
					broadcast_msg = new byte[1 + SI_MAX_HOSTNAME_LENGTH];
					broadcast_msg[0] = SI_REQUEST_SERVER_CAPABILITIES;
					
				 	WifiManager wifi = (WifiManager)m_Context.getSystemService(Context.WIFI_SERVICE);
				    DhcpInfo dhcp = wifi.getDhcpInfo();
				    String hostname = Dhcp_ulong_to_ip_address(dhcp.ipAddress);
				    char[] hostNameChars = hostname.toCharArray();
				    for (int i = 0; i < SI_MAX_HOSTNAME_LENGTH && i < hostname.length(); i++)
				    {
				    	broadcast_msg[i+1] = (byte)hostNameChars[i];
				    }				

					// Create the host string from the host number
					String hostIPString = ulong_to_ip_address(networkAddress[0]);
									
					InetAddress inetAddr;
					inetAddr = InetAddress.getByName(hostIPString);
					DatagramPacket packet;
					packet = new DatagramPacket(broadcast_msg, broadcast_msg.length, inetAddr, GG_PORT);
					m_Socket.send(packet);
					// Records the target as undiscovered with latency -1. Its reply is then timed
					// from time_request_sent in add_host_entry.
					add_host_entry(false, networkAddress[0], null, hostIPString, true, -1);
				}
			} 
			catch (UnknownHostException e) {
				e.printStackTrace();
			} 
			catch (IOException e) {
				e.printStackTrace();
			}
			
			return null;
		}
	}

	/**
	 * Used to get the IP address from a url given by the user.  Launched on a seperate thread in case a long timeout is experienced while
	 * waiting on a DNS Lookup.
	 * @param networkAddress
	 */
	public synchronized void IPFromURL(String networkAddress) {
		// If already being handled (discovered so far, or in the process of being looked up) do nothing
		for (int i = 0; i < host_list.size(); i++)
		{
			host_entry_t currentEntry = host_list.get(i);
			// Matches any entry with that name, discovered or pending, so each name is looked up
			// only once.
			if (currentEntry.host_name.equals(networkAddress))
			{
				return;
			}
		}
		new IPFromURLWorker().execute(networkAddress);
	}

	private class IPFromURLWorker extends AsyncTask<String, Void, Void>
	{
	    @Override
		protected Void doInBackground(String... networkAddress) {
			try {
				// Only the first resolved IPv4 address is used. If resolution fails or gives none,
				// nothing is added.
				for (InetAddress address : InetAddress.getAllByName(networkAddress[0])) {
					if (address instanceof Inet4Address) {
						String newIP = address.getHostAddress();
						// An address already listed takes the name, so get_ip_from_url finds it.
						if (!add_host_entry(true, ip_address_to_ulong(newIP), networkAddress[0], newIP, true, -1))
							name_host_entry(ip_address_to_ulong(newIP), networkAddress[0]);
						break;
					}
				}
			} 
			catch (UnknownHostException e) {
				// TODO: add an 'unresolved' host entry?
			}
			return null;
		}
	}

	private synchronized void name_host_entry(long networkAddress, String hostName)
	{
		host_entry_t entry = find_host_by_address(networkAddress);
		if (entry != null)
		{
			entry.host_name = new String(hostName);
		}
	}

	/**
	 * Pull the IP address of a url out of the host list, if it has already been discovered.  Do not do a lookup for it here, because this
	 * function is called from the UI thread.
	 * @param networkAddress
	 * @return
	 */
	public synchronized String get_ip_from_url(String networkAddress) {
		String addressString;
		for (int i = 0; i < host_list.size(); i++)
		{
			host_entry_t currentEntry = host_list.get(i);
			// Only discovered entries count. "" means not known yet; the result is never null.
			if (currentEntry.discovered)
			{
				if (currentEntry.host_name.equals(networkAddress))
				{
					addressString = currentEntry.ip_address_string;
					return addressString;
				}
			}
		}
		addressString = new String("");
		return addressString;
	}
	
	/**
	 * This function inserts a new host entry into the host list in the correct sequence to make finding hosts by address quicker
	 **/
	/**
	 * This function is used to gracefully handle cases where the public hosts list may be added/modified in a different thread while
	 * the calling thread happens to be in the middle of reading or writing from the host list.  This same mutex should be used for all
	 * read or write access to the host list in this class.
	 */
	public synchronized boolean add_host_entry(boolean discovered, long networkAddress, String hostName, String hostAddress, 
			boolean isWindows, long latency)
	{
		int i = 0;
		if (host_list.size() > i)
		{
			host_entry_t currentEntry = host_list.get(i);
	
			// Walks past entries with larger addresses, so i ends at the first entry <=
			// networkAddress or at the end of the list.
			while ((i < host_list.size()) && (networkAddress < currentEntry.ip_address))
			{
				i++;
				if (i < host_list.size())
				{
					currentEntry = host_list.get(i);
				}
			}
			
			// If i ran off the end, currentEntry is still the last, larger entry. This test then
			// fails and a new entry is appended.
			if (currentEntry.ip_address == networkAddress)
			{
				// A second undiscovered call, or any call for an already discovered address,
				// changes nothing and returns false.
				if ((currentEntry.discovered) || (!discovered))
				{
					return false;
				}
				else
				{
					// add_host_entry has been called twice with the same address.  In the second pass, it holds legitimate host info.
					if (hostName != null)
					{
						currentEntry.host_name = new String(hostName);
					}
					else if (currentEntry.host_name == null)
					{
						currentEntry.host_name = new String("");
					}
					if (hostAddress != null)
					{
						currentEntry.ip_address_string = new String(hostAddress);
					}
					else if (currentEntry.ip_address_string == null)
					{
						currentEntry.ip_address_string = new String("");							
					}
					currentEntry.is_windows_host = isWindows;
					currentEntry.discovered = true;
					// Latency is measured from when the pending entry was created and clamped to 0
					// if the clock went back.
					long curTime = System.currentTimeMillis();
					if (curTime < currentEntry.time_request_sent)
					{
						currentEntry.latency = 0;
					}
					else
					{
						currentEntry.latency = (int)(curTime - currentEntry.time_request_sent);
					}
					
					return false;
				}
			}
		}
		host_entry_t newEntry = new host_entry_t();
		// Inserting at i keeps the descending order. Only this path returns true.
		host_list.add(i, newEntry);
		newEntry.ip_address = networkAddress;
		
		if (hostName != null)
		{
			newEntry.host_name = new String(hostName);
		}
		else
		{
			newEntry.host_name = new String("");
		}
		
		if (hostAddress != null)
		{
			newEntry.ip_address_string = new String(hostAddress);
		}
		else
		{
			newEntry.ip_address_string = new String("");
		}
		newEntry.is_windows_host = isWindows;
		
		// Undiscovered entries carry latency -1, which find_host_by_address treats as not yet
		// answered.
		if (!discovered)
		{
			newEntry.latency = -1;
		}
		else
		{
			newEntry.latency = (int)latency;
		}
		
		newEntry.discovered = discovered;
		newEntry.time_request_sent = System.currentTimeMillis();
		return true;
	}
	
	/**
	 * This function is used to gracefully handle cases where the public hosts list may be cleared in a different thread while
	 * the calling thread happens to be in the middle of reading or writing from the host list.  This same mutex should be used for all
	 * read or write access to the host list in this class.
	 */
	public synchronized void clear_host_list()
	{
		host_list.clear();
	}
	
	public void initiate_rescan()
	{
		// After a rescan, latencies are measured from the new start time.
		clear_host_list();
		m_broadcastStartTime = System.currentTimeMillis();
		// The broadcast is sent on an AsyncTask so the caller does not block on network I/O.
		new RescanBroadcastWorker().execute();
	}
	
	private class RescanBroadcastWorker extends AsyncTask<Void, Void, Void>
	{
	    @Override
		protected Void doInBackground(Void... nothing) {
	    	send_broadcast();
			return null;
		}
	}
	
	public static String ulong_to_ip_address(long addr)
	{
		String result = new String(((addr >> 24) & 0xff) + "." + ((addr >> 16) & 0xff ) + "." + ((addr >> 8) & 0xff ) + "." + ((addr >> 0) & 0xff ));
		
		return result;
	}

	public static String Dhcp_ulong_to_ip_address(long addr)
	{
		String result = new String(((addr >> 0) & 0xff) + "." + ((addr >> 8) & 0xff ) + "." + ((addr >> 16) & 0xff ) + "." + ((addr >> 24) & 0xff ));
		
		return result;
	}

	public static long ip_address_to_ulong(String addr)
	{
		long return_number = 0;
		
		String[] bytes = addr.split("\\.");
		for (int i=0; i<bytes.length; i++)
		{
			return_number += Integer.parseInt(bytes[i]) % 256 * Math.pow(256, (3-i));
		}
		return return_number;
	}
}
