/*
 * Runs a client's session with a web gateway over HTTP: it logs in with the stored user name and
 * password, reconnects or closes the user's existing host sessions, loads the launchable items
 * with their icons, and launches items or host sessions. Each network step is an AsyncTask whose
 * onPostExecute starts the next one. Login leads to the sessions task with true, which then loads
 * items; logout with close leads to the sessions task with false, which then releases the user.
 * Every request shares one cookie-holding HttpContext and the portalId token from login, so
 * initDataWithGateway must run before any other call. Failures pass a string resource id, an HTTP
 * status or an exception message to showErrorDlg.
 */
package com.velletix.goglobal;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.os.ConditionVariable;
import android.os.Looper;
import android.util.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class GatewayConnection {
	
	/**
	 * Holds the gateway's protocol, url, port, user, password and display name; every request URL
	 * is built as protocol + url + ":" + port + path, so protocol must already carry the scheme
	 * separator.
	 */
	ConnectionData gatewayData; 
	/**
	 * Token taken from the text of the login response's user element and sent as the
	 * gg_userinstanceid header on every later request; null before login and set back to null by a
	 * successful logout.
	 */
	String portalId = null;
	String userId;
	/**
	 * Set true only when login succeeds; logout checks it, so calling logout before login or twice
	 * in a row does nothing.
	 */
	Boolean loggedIn = false;
	public ApplicationsView appView;
	/**
	 * Filled on a worker thread by GatewayGetItemsTask and matched against portalItems by icon id
	 * before the items are shown.
	 */
	List<PortalIcon> portalIconList = new ArrayList<PortalIcon>();
	/**
	 * Only entries whose type is publishedItemShortcut are added; onPostExecute of the items task
	 * reads the list on the UI thread to fill the view.
	 */
	List<PortalItem> portalItems = new ArrayList<PortalItem>();
	/**
	 * Each request uses a fresh AndroidHttpClient but passes this context, so cookies set by the
	 * login response are sent with all later requests.
	 */
	private HttpContext localContext;
	/**
	 * Serialises reconnection of existing sessions: the sessions task closes it before each launch
	 * and blocks on it, so the next launch starts only after it is opened. In this class it is
	 * opened only when a launch fails.
	 */
	public ConditionVariable suspendedSessionsLock = new ConditionVariable();
	
	/**
	 * One launchable entry built from the attributes of an item element; icon is copied from the
	 * PortalIcon whose id equals iconTileId and stays null when none matches.
	 */
	static class PortalItem {
		public String fileType;
		public String groupId;
		public String groupName;
		public String hostName;
		public String iconListId;
		public String id;
		public String itemUrl;
		public String type;
		public String name;
		public String iconThumbnailId;
		public String iconTileId;
		public boolean authenticated;
		public Bitmap icon;
	}
	
	/**
	 * Connection parameters handed to connect2GatewayHost, filled either from a
	 * launchPublishedItem response or from a connectClient response plus the caller's host and
	 * session ids.
	 */
	static class GatewayHostData {
		public String hostAddr;
		public String hostAuthority;
		public String hostCredentials;
		public String hostId;
		public String port;
		public String sessionId;
		public String itemPath;
	}
	
	/**
	 * One decoded icon from the iconList element; size and hostid are parsed but only id and icon
	 * are used when linking icons to items.
	 */
	class PortalIcon {
		String id;
		String hostid;
		String size;
		Bitmap icon;
	}

	/**
	 * Outcome of cloudLaunchHost or cloudCloseHost; -1 and null mean the field was not set, the
	 * same markers showErrorDlg checks before adding text.
	 */
	static class GatewayHostResult {
		public Boolean success;
		int failureStringId = -1;
		int failureResponse = -1;
		String exceptionString = null;
	}
	
	public GatewayConnection() {
	}

	/**
	 * Must run on the UI thread, since it replaces the activity's content and starts an AsyncTask.
	 * The view is shown with its progress dialog before login starts, so the login task can update
	 * that dialog's text in onPreExecute.
	 */
	public void initDataWithGateway(ConnectionData gatewayData) {
		this.gatewayData = gatewayData;
		appView = new ApplicationsView(GoGlobalActivity.mainActivity);
		appView.delegate = this;
		appView.setTitle(this.gatewayData.name);
		GoGlobalActivity.mainActivity.setContentView(appView);
		appView.showProgressDlg();
		// The context and its cookie store must exist before the login task runs, because its
		// doInBackground passes localContext to the first request.
		localContext = new BasicHttpContext();
		BasicCookieStore store = new BasicCookieStore();
		localContext.setAttribute(ClientContext.COOKIE_STORE, store);
		GatewayLoginTask loginTask = new GatewayLoginTask();
		loginTask.execute(); 
	}
	
	/**
	 * Gives each request its own client that follows redirects, waits up to 10 s to connect and 15
	 * s for data, and uses RFC 2109 cookie rules; each caller closes the client after
	 * consumeEntity.
	 */
	private AndroidHttpClient getHttpClient() {
		AndroidHttpClient httpclient = AndroidHttpClient.newInstance("Android");
		HttpClientParams.setRedirecting(httpclient.getParams(), true);
		HttpConnectionParams.setConnectionTimeout(httpclient.getParams(), 10000);
		HttpConnectionParams.setSoTimeout(httpclient.getParams(), 15000);
		httpclient.getParams().setParameter(ClientPNames.COOKIE_POLICY, CookiePolicy.RFC_2109);
		return httpclient;
	}
	
	/**
	 * Called after every request, on success and failure alike; a null response (the request threw
	 * before one arrived) or a response without a body is skipped, and read errors are ignored.
	 */
	private void consumeEntity( HttpResponse response ) {
		if ( response != null ) {
			HttpEntity entity = response.getEntity();
			if ( entity != null ) {
				//getting the content clears the channel
				try {
					entity.consumeContent();
				} catch (IOException e) {
				}				                            
			}
		}
	}
	
	/**
	 * With close true, the sessions task first destroys each of the user's host sessions and then
	 * starts the logout task; with close false only the portal user is released. loggedIn is
	 * cleared first, so a second call does nothing.
	 */
	public void logout(boolean close) {
		if (loggedIn) {
			loggedIn = false;
			appView.removeTaskView();
			if (close) {
				GatewayGetSessionsTask getSessionsTask = new GatewayGetSessionsTask();
				getSessionsTask.execute(false);
			} else { 
				GatewayLogoutTask logoutTask = new GatewayLogoutTask();
				logoutTask.execute();
			}
		}
	}
	
	/**
	 * Only the item's id is sent; the task gets the host address, authority and credentials from
	 * the gateway and then connects.
	 */
	public void launchGatewayItem(PortalItem item) {
		GatewayLaunchItemTask launchItemTask = new GatewayLaunchItemTask();
		launchItemTask.execute(item.id);
	}

	/**
	 * The current task view's delegate, if set, removes its view before the launch, and the
	 * request then runs on a worker thread for an existing session.
	 */
	public void launchHostSession(String hostId, String sessionId) {
		if(GoGlobalActivity.mainActivity.m_TaskView.delegate != null)
			GoGlobalActivity.mainActivity.m_TaskView.delegate.removeTaskView();
		GatewayLaunchHostTask launchHostTask = new GatewayLaunchHostTask();
		launchHostTask.execute(hostId, sessionId);
	}
	
	/**
	 * First step of the chain: posts the credentials, reads back the user id and the portal token,
	 * and on success starts the sessions task in reconnect mode.
	 */
	private class GatewayLoginTask extends AsyncTask<String, Void, Boolean> {
		int failureStringId = -1;
		int failureResponse = -1;
		String exceptionString = null;

		@Override
		protected void onPreExecute() {
			appView.setProgressDlgText(GoGlobalActivity.mainActivity.getResources().getString(R.string.connecting_gateway));
		}
		
		@Override
		protected Boolean doInBackground(String... params) {
			Boolean result = false;
			HttpResponse response = null;
			
			String portalPath = gatewayData.protocol + gatewayData.url + ":" + gatewayData.port
					+ "/go-global/web/getPortalUser";

			AndroidHttpClient httpclient = getHttpClient();
			try {
				HttpPost authTokenRequest = new HttpPost(portalPath);
				authTokenRequest.setHeader("Content-Type", "application/x-www-form-urlencoded");
				// The credentials travel as request headers; no body is sent despite the form
				// content type.
				authTokenRequest.setHeader("gg_userName", gatewayData.user);
				authTokenRequest.setHeader("gg_userpassword", gatewayData.password);
				response = httpclient.execute(authTokenRequest, localContext);
				int httpResponse =  response.getStatusLine().getStatusCode();
				
				if (httpResponse == HttpStatus.SC_OK) {
					HttpEntity entity = response.getEntity();
					InputStream responseStream = entity.getContent();
					if (responseStream != null) {
						DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
						DocumentBuilder db = dbf.newDocumentBuilder();
						Document doc = db.parse(responseStream);

						// The response should have the form rsp containing a user element with an
						// id attribute and the token as its text. Only the first rsp is examined,
						// and if it holds several user elements the last one wins.
						NodeList nodelist = doc.getElementsByTagName("rsp");
						if (nodelist.getLength() > 0) {
							Node rspItem = nodelist.item(0);
							NodeList rsplist = rspItem.getChildNodes();
							
							for(int i = 0; i < rsplist.getLength(); i++) {
								Node rspChild = rsplist.item(i);
								if (rspChild.getNodeName().compareTo("user") == 0) {
									NamedNodeMap nodeMap = rspChild.getAttributes();
									Node userNode = nodeMap.getNamedItem("id");
									// A user element without an id attribute or without text gives
									// a null node here or below; the resulting exception is caught
									// and reported as a login exception.
									userId = userNode.getNodeValue();
									
									portalId = rspChild.getFirstChild().getNodeValue();
									// result stays false on a 200 response that has no user
									// element; failureStringId is then still -1, which
									// onPostExecute replaces with the login-failed text.
									result = true;
								}
							}
						}
					}
				} else {
					failureStringId = R.string.gateway_error_login_failed;
					failureResponse = httpResponse;
				}

			} catch (Exception e) {
				failureStringId = R.string.gateway_error_login_exception;
				exceptionString = e.getMessage();
			}

			// Runs whether the request succeeded, failed or threw, so the body is drained before
			// the client closes.
			consumeEntity(response);
			httpclient.close();
			return result;
		}
		
		@Override
		protected void onCancelled(Boolean succeeded) {
		}

		@Override
		protected void onPostExecute(Boolean succeeded) {
			// Starting the sessions task with true makes it reconnect every existing session
			// before the item list is loaded.
			if (succeeded) {	
				loggedIn = true;
				GatewayGetSessionsTask getSessionsTask = new GatewayGetSessionsTask();
				getSessionsTask.execute(true);
			} else {
				// Covers the case of a 200 response that held no user element, where no failure id
				// was recorded.
				if (failureStringId == -1) { 
					failureStringId = R.string.gateway_error_login_failed;
				}
				appView.hideProgressDlg();
				// Leaves the gateway view before the error dialog is shown over the activity.
				GoGlobalActivity.mainActivity.returnFromGateway();
				showErrorDlg(failureStringId, failureResponse, exceptionString);
			}
		}
	}
	
	/**
	 * The single Boolean argument picks the mode: true reconnects each listed session one at a
	 * time and then loads items, false destroys each session and then logs out.
	 */
	private class GatewayGetSessionsTask extends AsyncTask<Boolean, Void, Boolean> {
		Boolean bConnect;
		int failureStringId = -1;
		int failureResponse = -1;
		String exceptionString = null;

		@Override
		protected void onPreExecute () {
			appView.removeTaskView();
			appView.setProgressDlgText(GoGlobalActivity.mainActivity.getResources().getString(R.string.connecting_gateway_sessions));
			// The flag stays true while sessions are reconnected and is set back to false in
			// onPostExecute when the task succeeds.
			GoGlobalActivity.mainActivity.launchSessionInBackground = true;
		}
		
		@Override
		protected Boolean doInBackground(Boolean... params) {

			Boolean result = false;
			HttpResponse response = null;

			bConnect = params[0];
			
			String portalPath = gatewayData.protocol + gatewayData.url  + ":" + gatewayData.port
					+ "/go-global/web/host/getSessions";

			AndroidHttpClient httpclient = getHttpClient();
			try {
				HttpPost sessionsRequest = new HttpPost(portalPath);
				sessionsRequest.setHeader("Content-Type", "application/x-www-form-urlencoded");
				sessionsRequest.setHeader("gg_userinstanceid", portalId);
				response = httpclient.execute(sessionsRequest, localContext);
				int httpResponse =  response.getStatusLine().getStatusCode();
				
				if (httpResponse == HttpStatus.SC_OK) {
					HttpEntity entity = response.getEntity();
					InputStream responseStream = entity.getContent();                            
					if (responseStream != null) {
						DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
						DocumentBuilder db = dbf.newDocumentBuilder();
						Document doc = db.parse(responseStream);
						
						// Every session element must carry hostid and id attributes; a missing one
						// gives a null node, whose exception is reported as a sessions exception.
						NodeList sessionsList = doc.getElementsByTagName("session");
						for(int i = 0; i < sessionsList.getLength(); i++) {
							NamedNodeMap sessionAttributes = sessionsList.item(i).getAttributes();
							final String hostId = sessionAttributes.getNamedItem("hostid").getNodeValue();
							final String sessionId = sessionAttributes.getNamedItem("id").getNodeValue();
							// Each launch runs on its own thread while this worker waits on the
							// lock, so sessions reconnect one at a time in document order. block()
							// has no timeout here, so the loop moves on only once the lock is
							// opened.
							if (bConnect) {
								// Closing before each launch stops the following block() from
								// passing straight through on an open state left by the previous
								// session.
								suspendedSessionsLock.close();
								new Thread(new Runnable() {
									public void run() {
										// A launch that fails starts no session, so nothing else would open the lock.
										if (!cloudLaunchHost(hostId, sessionId).success)
											suspendedSessionsLock.open();
									}
								}).start();
								suspendedSessionsLock.block();
							} else {
									// Close mode destroys the sessions one by one on this worker;
									// each result is ignored, so a failed close neither stops the
									// loop nor prevents the logout that follows.
									cloudCloseHost(hostId, sessionId);
							}
						}
                    }
					// Set on any 200 response, including one with no session elements or no body,
					// so an empty session list still leads to items or logout.
					result = true;
				} else {
					failureStringId = R.string.gateway_error_getsessions_failed;
					failureResponse = httpResponse;
				}

			} catch (Exception e) {
				failureStringId = R.string.gateway_error_getsessions_exception;
				exceptionString = e.getMessage();
			}

			consumeEntity(response);
			httpclient.close();
			return result;
		}
		
		@Override
		protected void onCancelled(Boolean succeeded) {
		}

		@Override
		protected void onPostExecute(Boolean succeeded) {
			// On success the task view comes back and the chain goes on to the items task or the
			// logout task, as bConnect chose.
			if (succeeded) {
				appView.restoreTaskView();
				GoGlobalActivity.mainActivity.launchSessionInBackground = false;
				if (bConnect) {
					GatewayGetItemsTask getApplicationsTask = new GatewayGetItemsTask();
					getApplicationsTask.execute();
				} else {
	 				GatewayLogoutTask logoutTask = new GatewayLogoutTask();
	 				logoutTask.execute();
				}
			} else {
				appView.hideProgressDlg();
				GoGlobalActivity.mainActivity.returnFromGateway();
				showErrorDlg(failureStringId, failureResponse, exceptionString);
			}
		}
	}

	/**
	 * Fetches all portal items, decodes their icons, links each item to its tile icon, and on
	 * success adds the items to the view and hides the progress dialog.
	 */
	private class GatewayGetItemsTask extends AsyncTask<String, Void, Boolean> {
		int failureStringId = -1;
		int failureResponse = -1;
		String exceptionString = null;

		@Override
		protected void onPreExecute() {
			appView.setProgressDlgText(GoGlobalActivity.mainActivity.getResources().getString(R.string.connecting_gateway_apps));
		}

		@Override
		protected Boolean doInBackground(String... params) {
			Boolean result = false;
			HttpResponse response = null;

			String portalPath = gatewayData.protocol + gatewayData.url + ":" + gatewayData.port
					+ "/go-global/web/getAllPortalItems";

			AndroidHttpClient httpclient = getHttpClient();
			try {
				HttpPost itemsRequest = new HttpPost(portalPath);
				itemsRequest.setHeader("Content-Type", "application/x-www-form-urlencoded");
				itemsRequest.setHeader("gg_userinstanceid", portalId);
				response = httpclient.execute(itemsRequest, localContext);
				int httpResponse =  response.getStatusLine().getStatusCode();
				
				if (httpResponse == HttpStatus.SC_OK) {
					HttpEntity entity = response.getEntity();
					InputStream responseStream = entity.getContent();                            
					if (responseStream != null) {
						DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
						DocumentBuilder db = dbf.newDocumentBuilder();
						Document doc = db.parse(responseStream);
						
						// Only the first items element is read; if there is none, item(0) is null
						// and the exception is reported as an items exception.
						NodeList itemsListHead = doc.getElementsByTagName("items");
						NodeList childList = itemsListHead.item(0).getChildNodes();
						for(int i = 0; i < childList.getLength(); i++) {
							Node child = childList.item(i);
							// Each child of iconList is one icon whose child elements size, id,
							// hostId and base64Encoded hold their values as text; a PortalIcon is
							// added for every child, even one with none of these elements.
							if (child.getNodeName().compareToIgnoreCase("iconList") == 0) {
								NodeList iconList = child.getChildNodes();
								for(int l = 0; l < iconList.getLength(); l++) {
									PortalIcon portalIcon = new PortalIcon();
									NodeList iconDataList = iconList.item(l).getChildNodes();
									for(int j = 0; j < iconDataList.getLength(); j++) {
										Node data = iconDataList.item(j);
										if(data.getNodeName().compareTo("size") == 0) {
											NodeList dataValueList = data.getChildNodes();
											portalIcon.size = dataValueList.item(0).getNodeValue();
										} else if(data.getNodeName().compareTo("id") == 0) {
											NodeList dataValueList = data.getChildNodes();
											portalIcon.id = dataValueList.item(0).getNodeValue();
										} else if(data.getNodeName().compareTo("hostId") == 0) {
											NodeList dataValueList = data.getChildNodes();
											portalIcon.hostid = dataValueList.item(0).getNodeValue();
										} else if(data.getNodeName().compareTo("base64Encoded") == 0) {
											NodeList dataValueList = data.getChildNodes();
											String base64EncodedData = dataValueList.item(0).getNodeValue();
											portalIcon.icon = CreateIcon(base64EncodedData,false);
										}
									}
	
									portalIconList.add(portalIcon);
								}
								
							} else if (child.getNodeName().compareToIgnoreCase("item") == 0) {
								NodeList itemsList = child.getChildNodes();
								for(int l = 0; l < itemsList.getLength(); l++) {
									PortalItem portalItem = new PortalItem();
									NamedNodeMap itemAttributes = itemsList.item(l).getAttributes();
									Node typeNode = itemAttributes.getNamedItem("type");
									if (typeNode.getNodeValue().compareToIgnoreCase("publishedItemShortcut") == 0) {
										portalItem.fileType = itemAttributes.getNamedItem("fileType").getNodeValue();
										portalItem.groupId = itemAttributes.getNamedItem("groupId").getNodeValue();
										portalItem.groupName = itemAttributes.getNamedItem("groupName").getNodeValue();
										portalItem.hostName = itemAttributes.getNamedItem("hostName").getNodeValue();
										portalItem.iconListId = itemAttributes.getNamedItem("iconListId").getNodeValue();
										portalItem.iconThumbnailId = itemAttributes.getNamedItem("iconThumbnailId").getNodeValue();
										portalItem.iconTileId = itemAttributes.getNamedItem("iconTileId").getNodeValue();
										portalItem.id = itemAttributes.getNamedItem("id").getNodeValue();
										portalItem.itemUrl = itemAttributes.getNamedItem("itemUrl").getNodeValue();
										portalItem.type = typeNode.getNodeValue();
										portalItem.name = itemAttributes.getNamedItem("name").getNodeValue();
										portalItem.authenticated = false;
										portalItems.add(portalItem);
									}
								}
							}
						}
						
						// For each item the first icon whose id equals iconTileId is used. For
						// example, with icon ids "3" and "7" and an iconTileId of "7", the second
						// icon is taken; with no match the item's icon stays null.
						for(int i = 0; i < portalItems.size(); i++) {
							PortalItem	item = portalItems.get(i);	
							for(int j = 0; j < portalIconList.size(); j++) {
								PortalIcon icon = portalIconList.get(j);
								if (icon.id.compareTo(item.iconTileId) == 0) {
									item.icon = icon.icon;
									break;
								}
							}
						}
						// result becomes true only when a body was parsed; a 200 response with no
						// content stream returns false with no failure id, so the generic error
						// text is shown.
						result = true;
					}
				} else {
					failureStringId = R.string.gateway_error_getitems_failed;
					failureResponse = httpResponse;
				}

			} catch (Exception e) {
				failureStringId = R.string.gateway_error_getitems_exception;
				exceptionString = e.getMessage();
			}

			consumeEntity(response);
			httpclient.close();
			return result;
		}
		
		@Override
		protected void onCancelled(Boolean succeeded) {
		}

		@Override
		protected void onPostExecute(Boolean succeeded) {
			if (succeeded) {
				// Views are touched only here on the UI thread, after the worker has finished
				// filling portalItems.
				for(int i = 0; i < portalItems.size(); i++) {
					PortalItem	item = portalItems.get(i);	
					appView.addApplication(item);
				}
				appView.hideProgressDlg();
			} else {
				appView.hideProgressDlg();
				GoGlobalActivity.mainActivity.returnFromGateway();
				showErrorDlg(failureStringId, failureResponse, exceptionString);
			}
		}
	}

	private class GatewayLaunchItemTask extends AsyncTask<String, Void, Boolean> {
		/**
		 * Filled on the worker thread and read in onPostExecute, which runs after doInBackground
		 * returns, so no extra locking is needed.
		 */
		GatewayHostData data = new GatewayHostData();
		int failureStringId = -1;
		int failureResponse = -1;
		String exceptionString = null;

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Boolean doInBackground(String... params) {
			Boolean result = false;
			HttpResponse response = null;

			String itemId = params[0];
			String portalPath = gatewayData.protocol + gatewayData.url + ":" + gatewayData.port
					+ "/go-global/web/launchPublishedItem";

			AndroidHttpClient httpclient = getHttpClient();
			try {
				HttpPost launchItemRequest = new HttpPost(portalPath);
				launchItemRequest.setHeader("Content-Type", "application/x-www-form-urlencoded");
				launchItemRequest.setHeader("gg_userinstanceid", portalId);
				launchItemRequest.setHeader("gg_itemid", itemId);
				launchItemRequest.setHeader("gg_createconnectionurl", "true");
				response = httpclient.execute(launchItemRequest, localContext);
				int httpResponse =  response.getStatusLine().getStatusCode();
				
				if (httpResponse == HttpStatus.SC_OK) {
					HttpEntity entity = response.getEntity();
					InputStream responseStream = entity.getContent();                            
					if (responseStream != null) {
						DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
						DocumentBuilder db = dbf.newDocumentBuilder();
						Document doc = db.parse(responseStream);

						// Each of the six elements read below must be present and have a text
						// child; the first occurrence of each is used, and a missing one gives a
						// null node that is reported as a launch-item exception.
						NodeList hostidList = doc.getElementsByTagName("hostid");
						Node hostid = hostidList.item(0);
						NodeList hostidChildList = hostid.getChildNodes();
						Node hostidValue = hostidChildList.item(0);
						data.hostId = new String(hostidValue.getNodeValue());

						NodeList sessionidList = doc.getElementsByTagName("sessionid");
						Node sessionid = sessionidList.item(0);
						NodeList sessionidChildList = sessionid.getChildNodes();
						Node sessionidValue = sessionidChildList.item(0);
						data.sessionId = new String(sessionidValue.getNodeValue());

						NodeList hostaddrList = doc.getElementsByTagName("hostAddr");
						Node hostaddr = hostaddrList.item(0);
						NodeList hostaddrChildList = hostaddr.getChildNodes();
						Node hostaddrValue = hostaddrChildList.item(0);
						data.hostAddr = new String(hostaddrValue.getNodeValue());

						NodeList authorityList = doc.getElementsByTagName("authority");
						Node authority = authorityList.item(0);
						NodeList authorityChildList = authority.getChildNodes();
						Node authorityValue = authorityChildList.item(0);
						data.hostAuthority = new String(authorityValue.getNodeValue());

						NodeList credentialsList = doc.getElementsByTagName("credentials");
						Node credentials = credentialsList.item(0);
						NodeList credentialsChildList = credentials.getChildNodes();
						Node credentialsValue = credentialsChildList.item(0);
						data.hostCredentials = new String(credentialsValue.getNodeValue());

						NodeList itempathList = doc.getElementsByTagName("itempath");
						Node itempath = itempathList.item(0);
						NodeList itempathChildList = itempath.getChildNodes();
						Node itempathValue = itempathChildList.item(0);
						data.itemPath = new String(itempathValue.getNodeValue());

						// The port is a fixed value here and is not taken from the response.
						data.port = new String("491");
						result = true;
					}
				} else {
					failureStringId = R.string.gateway_error_launchitem_failed;
					failureResponse = httpResponse;
				}

			} catch (Exception e) {
				failureStringId = R.string.gateway_error_launchitem_exception;
				exceptionString = e.getMessage();
			}

			consumeEntity(response);
			httpclient.close();
			return result;
		}
		
		@Override
		protected void onCancelled(Boolean succeeded) {
		}

		@Override
		protected void onPostExecute(Boolean succeeded) {
			if (succeeded) {
				// Connects on the UI thread using the host data parsed by the worker.
				GoGlobalActivity.mainActivity.connect2GatewayHost(data);
			} else {
				// Unlike the login and list failures, this path does not call returnFromGateway,
				// so the item list stays on screen behind the dialog.
				showErrorDlg(failureStringId, failureResponse, exceptionString);
			}
		}
	}
	
	/**
	 * Decodes the Base64 text and tries to read the bytes as an image; if that yields no bitmap,
	 * it treats the bytes as text and decodes them once more, which covers data that was
	 * Base64-encoded twice. secondAttempt limits this to one retry, after which null is returned.
	 * Invalid Base64 makes Base64.decode throw, and the items task catches and reports that.
	 */
	private Bitmap CreateIcon(String data, boolean secondAttempt) {
		byte[] bitmapdata = Base64.decode(data, Base64.DEFAULT);
		Bitmap icon = BitmapFactory.decodeByteArray(bitmapdata, 0, bitmapdata.length);
		if (icon == null && !secondAttempt) {
			icon = CreateIcon(new String(bitmapdata), true);
		}
		return icon;
	}
	
	private class GatewayLogoutTask extends AsyncTask<String, Void, Boolean> {
		int failureStringId = -1;
		int failureResponse = -1;
		String exceptionString = null;

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Boolean doInBackground(String... params) {
			Boolean result = false;
			HttpResponse response = null;

			String portalPath = gatewayData.protocol + gatewayData.url + ":" + gatewayData.port
					+ "/go-global/web/releasePortalUser";

			AndroidHttpClient httpclient = getHttpClient();
			try {
				HttpPost logoutRequest = new HttpPost(portalPath);
				logoutRequest.setHeader("Content-Type", "application/x-www-form-urlencoded");
				logoutRequest.setHeader("gg_userinstanceid", portalId);
				response = httpclient.execute(logoutRequest, localContext);
				int httpResponse =  response.getStatusLine().getStatusCode();
				
				if (httpResponse == HttpStatus.SC_OK) {
					// The token is cleared only when the gateway confirms the release; on failure
					// it is kept.
					portalId = null;						
					result = true;
				} else {
					failureStringId = R.string.gateway_error_logout_failed;
					failureResponse = httpResponse;
				}

			} catch (Exception e) {
				failureStringId = R.string.gateway_error_logout_exception;
				exceptionString = e.getMessage();
			}

			consumeEntity(response);
			httpclient.close();
			return result;
		}
		
		@Override
		protected void onCancelled(Boolean succeeded) {
		}

		@Override
		protected void onPostExecute(Boolean succeeded) {
			if (succeeded) {
				// Leaving the gateway view happens only after a successful release; a failure just
				// shows the dialog.
				GoGlobalActivity.mainActivity.returnFromGateway();
			} else {
				showErrorDlg(failureStringId, failureResponse, exceptionString);
			}
		}
	}
	
	/**
	 * Reconnects one existing host session from launchHostSession; the UI-side connect is posted
	 * by cloudLaunchHost itself, so onPostExecute only handles failure.
	 */
	private class GatewayLaunchHostTask extends AsyncTask<String, Void, Boolean> {
		GatewayHostResult result = null;
		
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Boolean doInBackground(String... params) {
			String hostId = params[0];
			String sessionId = params[1];
			// Runs the request synchronously on this worker; success means the connect call was
			// posted to the UI thread.
			result = cloudLaunchHost(hostId, sessionId);
			return result.success;
		}
		
		@Override
		protected void onCancelled(Boolean succeeded) {
		}

		@Override
		protected void onPostExecute(Boolean succeeded) {
			if (!succeeded) {
				// If result was never assigned, the dialog falls back to the generic error text
				// through the -1 and null markers.
				if (result != null) {
					showErrorDlg(result.failureStringId, result.failureResponse, result.exceptionString);
				} else {
					showErrorDlg(-1, -1, null);
				}
			}
		}
	}
	
	/**
	 * Performs a blocking connectClient request on the caller's thread, so it must not run on the
	 * UI thread; both GatewayLaunchHostTask and the reconnect threads of the sessions task call
	 * it. On success it posts connect2GatewayHost to the UI thread and returns at once.
	 */
	private GatewayHostResult cloudLaunchHost(String hostId, String sessionId) {
		GatewayHostResult result = new GatewayHostResult();
		result.success = false;
		result.failureStringId = -1;
		result.failureResponse = -1;
		result.exceptionString = null;
		HttpResponse response = null;
		
		String portalPath = gatewayData.protocol + gatewayData.url  + ":" + gatewayData.port
				+ "/go-global/web/ws/connectClient";

		AndroidHttpClient httpclient = getHttpClient();
		try {
			HttpPost launchHostRequest = new HttpPost(portalPath);
			launchHostRequest.setHeader("Content-Type", "application/x-www-form-urlencoded");
			launchHostRequest.setHeader("gg_userinstanceid", portalId);
			launchHostRequest.setHeader("gg_loginWorkspace", "");
			launchHostRequest.setHeader("gg_sessionid", sessionId);
			launchHostRequest.setHeader("gg_hostid", hostId);
			response = httpclient.execute(launchHostRequest, localContext);
			int httpResponse =  response.getStatusLine().getStatusCode();
			
			if (httpResponse == HttpStatus.SC_OK) {
				HttpEntity entity = response.getEntity();
				InputStream responseStream = entity.getContent();                            
				if (responseStream != null) {
					final GatewayHostData data = new GatewayHostData();
					DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
					DocumentBuilder db = dbf.newDocumentBuilder();
					Document doc = db.parse(responseStream);

					// Host and session ids come from the arguments; the response supplies only the
					// address, authority and credentials.
					data.hostId = new String(hostId);
					data.sessionId = new String(sessionId);
					
					NodeList hostaddrList = doc.getElementsByTagName("hostAddr");
					NodeList hostaddrChildList = hostaddrList.item(0).getChildNodes();
					Node hostaddrValue = hostaddrChildList.item(0);
					data.hostAddr = new String(hostaddrValue.getNodeValue());
					
					NodeList authorityList = doc.getElementsByTagName("authority");
					Node authority = authorityList.item(0);
					NodeList authorityChildList = authority.getChildNodes();
					Node authorityValue = authorityChildList.item(0);
					data.hostAuthority = new String(authorityValue.getNodeValue());

					NodeList credentialsList = doc.getElementsByTagName("credentials");
					Node credentials = credentialsList.item(0);
					NodeList credentialsChildList = credentials.getChildNodes();
					Node credentialsValue = credentialsChildList.item(0);
					data.hostCredentials = new String(credentialsValue.getNodeValue());

					// This path has no item path, and the port is the same fixed value used when
					// launching an item.
					data.itemPath = new String("");
					data.port = new String("491");
					// connect2GatewayHost works with the activity, so it is posted to the UI
					// thread and runs after this method has returned.
					GoGlobalActivity.mainActivity.runOnUiThread(new Runnable() {
						public void run() {
							GoGlobalActivity.mainActivity.connect2GatewayHost(data);
						}
					});
					// Set only after the connect is posted; any missing element above throws
					// first, leaving success false with the launch-host exception text.
					result.success = true;
				}
			} else {
				result.failureStringId = R.string.gateway_error_launchhost_failed;
				result.failureResponse = httpResponse;
			}
		} catch (Exception e) {
			result.failureStringId = R.string.gateway_error_launchhost_exception;
			result.exceptionString = e.getMessage();
		}
	
		consumeEntity(response);
		httpclient.close();
		return result;
	}
	
	/**
	 * Destroys one host session with a blocking request; only the HTTP status is checked and any
	 * response body is drained unread. Only IOException is caught here, so other exceptions pass
	 * to the caller, whose catch in the sessions task reports them as a sessions exception.
	 */
	private GatewayHostResult cloudCloseHost(String hostId, String sessionId) {
		GatewayHostResult result = new GatewayHostResult();
		result.success = false;
		result.failureStringId = -1;
		result.failureResponse = -1;
		result.exceptionString = null;
		HttpResponse response = null;
		
		String portalPath = gatewayData.protocol + gatewayData.url  + ":" + gatewayData.port
				+ "/go-global/web/host/destroyHostSession";

		AndroidHttpClient httpclient = getHttpClient();
		try {
			HttpPost closeHostSessionRequest = new HttpPost(portalPath);
			closeHostSessionRequest.setHeader("Content-Type", "application/x-www-form-urlencoded");
			closeHostSessionRequest.setHeader("gg_userinstanceid", portalId);
			closeHostSessionRequest.setHeader("gg_hostid", hostId);
			closeHostSessionRequest.setHeader("gg_sessionid", sessionId);
			response = httpclient.execute(closeHostSessionRequest, localContext);
			int httpResponse =  response.getStatusLine().getStatusCode();
			
			if (httpResponse == HttpStatus.SC_OK) {
				result.success = true;
			} else {
				result.failureStringId = R.string.gateway_error_closehost_failed;
				result.failureResponse = httpResponse;
			}
			
		} catch (IOException e) {
			result.failureStringId = R.string.gateway_error_closehost_exception;
			result.exceptionString = e.getMessage();
		}
		
		consumeEntity(response);
		httpclient.close();
		return result;
	}
	
	/**
	 * Builds the text from the given resource id, or the generic gateway error when it is -1, then
	 * appends the status and the exception message when present. For example, the login-failed id
	 * with status 401 and no exception gives the login-failed text followed by " : 401".
	 */
	private void showErrorDlg(int errorMessageId, int errorResponse, String exceptionMessage) {
		String errorMessage = GoGlobalActivity.mainActivity.getResources().getString(R.string.gateway_error_msg);
		if (errorMessageId != -1) {
			errorMessage = GoGlobalActivity.mainActivity.getResources().getString(errorMessageId);			
		}
		if (errorResponse != -1) {
			errorMessage += " : " + errorResponse;
		}
		if (exceptionMessage != null) {
			errorMessage += " : " + exceptionMessage;
		}
		
		// On the main thread the dialog is shown directly; from a worker thread the same dialog is
		// posted to the UI thread, since dialogs can only be shown from the UI thread.
		if (Looper.myLooper() == Looper.getMainLooper())
		{	    					
        	AlertDialog.Builder alertDlgBuilder = new AlertDialog.Builder(GoGlobalActivity.mainActivity);
			alertDlgBuilder.create();
			
			alertDlgBuilder.setNeutralButton(GoGlobalActivity.mainActivity.getResources().getString(R.string.dismiss), new DialogInterface.OnClickListener(){

				public void onClick(DialogInterface arg0, int arg1) {	    						
				}				    						
			});			
			
			
			alertDlgBuilder.setMessage(errorMessage);
			alertDlgBuilder.setTitle(GoGlobalActivity.mainActivity.getResources().getString(R.string.gateway_error));
			alertDlgBuilder.show();
	
		}
		else {
			// The anonymous Runnable can capture only a final local, so the assembled message is
			// copied into one.
			final String finalErrorMessage = errorMessage;
			GoGlobalActivity.mainActivity.runOnUiThread(new Runnable() {
				public void run() {    	
		        	AlertDialog.Builder alertDlgBuilder = new AlertDialog.Builder(GoGlobalActivity.mainActivity);
					alertDlgBuilder.create();
					
					alertDlgBuilder.setNeutralButton(GoGlobalActivity.mainActivity.getResources().getString(R.string.dismiss), new DialogInterface.OnClickListener(){

						public void onClick(DialogInterface arg0, int arg1) {	    						
						}				    						
					});			
					
					
					alertDlgBuilder.setMessage(finalErrorMessage);
					alertDlgBuilder.setTitle(GoGlobalActivity.mainActivity.getResources().getString(R.string.gateway_error));
					alertDlgBuilder.show();

				}
			});
		}
	}
}
