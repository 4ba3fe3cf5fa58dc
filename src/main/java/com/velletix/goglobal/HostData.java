package com.velletix.goglobal;

/**
 * Holds the connection settings of a host
 */
public class HostData {
	

	public static final int HOST_UNKNOWN	= 0;
	/**
	 * Platform values stored in m_platform.
	 */
	public static final int HOST_WINDOWS	= HOST_UNKNOWN + 1;
	public static final int HOST_UNIX	 	= HOST_UNKNOWN + 2;
	public static final int HOST_PORTAL	 	= HOST_UNKNOWN + 3;
	/**
	 * HOST_AVAILABLE, HOST_FAVORITE and HOST_RECENT are m_hostType values. HOST_AVAILABLE shares
	 * the number 3 with HOST_PORTAL but applies to a different field.
	 */
	public static final int HOST_AVAILABLE	= 3;

	public static final int HOST_FAVORITE	= 1; //favorite 
	public static final int HOST_RECENT		= 2;
	
	/**
	 * The host URL, if one is entered.  Make a copy instead of taking a reference to the string 
	 * passed in to avoid unintentionally modifying the contents
	 */
	public String m_url;
	
	/**
	 * The host IP address, if one is entered.
	 */
	public String m_ip;
	
	/**
	 * The display name to label the host with in the host list
	 */
	public String m_displayName;

	/**
	 * The command line options for launching the application
	 */
	public String m_commandLineOptions;
	
	/**
	 * The name of the executable to launch
	 */
	public String m_application;
	
	/**
	 * The platform this host belongs to
	 */
	public int m_platform;
	
	/**
	 * Automatically Zoom
	 */
	public boolean m_autoZoom;
	
	/**
	 * The port to connect to
	 */
	public int m_port;
	
	/**
	 * Whether or not the host was created with an ip, (as opposed to url)
	 */
	public boolean m_createdWithIp;
	
	/**
	 * Compression enabled
	 */
	public boolean m_imageCompression;
	
	/**
	 * The latency
	 */
	public int m_latency;

	/**
	 * Type of connection: favorite, recent, available
	 */
	public int m_hostType;
	
	/**
	 * User name if need
	 */
	public String m_userName;
	
	/**
	 * Password if needed
	 */
	public String m_password;

	/**
	 * Set the host data
	 * @param url The URL/IP address/hostname of the host to connect to
	 * @param displayName The display name to label the host with in the host list
	 * @param cmdLine The command line to use when launching applications on the host
	 * @param app The apllication to launch
	 * @param platform The platform that the host belongs to
	 */
	public void setData(String url, String ip, String displayName,
			String app, String cmdLine, int platform,
			boolean zoom, int port, boolean compression, int latency, int type, String userName, String password) {
		// Every null string argument except displayName is stored as "", so these fields are never
		// null after this call.
		if (url != null) {
			m_url = new String(url);
		}
		else {
			m_url = new String("");
		}
		
		if (ip != null) {
			m_ip = new String(ip);
		}
		else {
			m_ip = new String("");			
		}
		
		// m_createdWithIp is true exactly when a non-empty ip was given.
		if (m_ip.isEmpty()) {
			m_createdWithIp = false;
		}
		else {
			m_createdWithIp = true;			
		}
		
		// displayName has no null check; new String(null) throws NullPointerException, so callers
		// must pass a value.
		m_displayName = new String(displayName);
		if (cmdLine != null) {
			m_commandLineOptions = new String(cmdLine);
		}
		else {
			m_commandLineOptions = new String("");
		}
		
		if (app != null) {
			m_application = new String(app);
		}
		else {
			m_application = new String("");
		}
		
		m_platform = platform;
		m_autoZoom = zoom;
		m_port = port;
		m_imageCompression = compression;
		m_latency = latency;
		m_hostType = type;

		if (userName != null) {
			m_userName = new String(userName);
		}
		else
		{
			m_userName = new String("");
		}
		
		if (password != null) {
			m_password = new String(password);
		}
		else {
			m_password = new String("");
		}
	}

}
