package com.velletix.goglobal;

/**
 * One saved connection (host or gateway), or the entry that stands for the Add button.
 */
public class ConnectionData
{
	public int id = 0;
	public String url = "";
	public boolean isGateway = false;
	public String name = "";
	public String protocol = "http://";
	public String user = "";
	public String password = "";
	public String port = "";
	public String application = "";
	public String commandline = "";
	public boolean autolaunch = false;
	public boolean autoZoom = true;
	public boolean isAddButton = false;

	/**
	 * The temporary flag tells a connection made for one launch (from a URL) from a saved one;
	 * nothing reads it, so it is not kept.
	 */
	public void setData(String url, boolean isGateway, String name, String protocol, String user,
			String password, String port, String application, String commandline,
			boolean autolaunch, boolean temporary, boolean autoZoom)
	{
		this.url = url;
		this.isGateway = isGateway;
		this.name = name;
		this.protocol = protocol;
		this.user = user;
		this.password = password;
		this.port = port;
		this.application = application;
		this.commandline = commandline;
		this.autolaunch = autolaunch;
		this.autoZoom = autoZoom;
	}

	public void copy(ConnectionData other)
	{
		id = other.id;
		setData(other.url, other.isGateway, other.name, other.protocol, other.user, other.password,
				other.port, other.application, other.commandline, other.autolaunch, false,
				other.autoZoom);
		isAddButton = other.isAddButton;
	}

	public void setAddButton()
	{
		isAddButton = true;
	}

	public boolean isAddButton()
	{
		return isAddButton;
	}
}
