/*
 * Stores the list with DataOutputStream as an int format id, an int count, and then for each entry
 * a fixed run of UTF strings and booleans. readStoredData reads the same fields in the same order,
 * so any change to one order must be made in the other. The id and the Add flag are not written,
 * so entries read back carry id 0. Each write replaces the whole file.
 */
package com.velletix.goglobal;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the saved connections in the app's private file CONNECTION_DATA. The Add entry is never
 * stored; the hidden Demo Gateway entry is stored after the listed ones.
 */
public class DataStorage
{
	/**
	 * Written as the first int of the file; the reader reads it and ignores it.
	 */
	public static final int DATA_FILE_FORMAT_ID = 1;
	static final String FILE_NAME = "CONNECTION_DATA";

	public static List<ConnectionData> readStoredData()
	{
		List<ConnectionData> connections = new ArrayList<ConnectionData>();
		try (FileInputStream fis = GoGlobalActivity.mainActivity.openFileInput(FILE_NAME)) {
			DataInputStream di = new DataInputStream(fis);
			di.readInt();
			int count = di.readInt();
			for (int i = 0; i < count; i++) {
				ConnectionData conn = new ConnectionData();
				conn.url = di.readUTF();
				conn.isGateway = di.readBoolean();
				conn.name = di.readUTF();
				conn.protocol = di.readUTF();
				conn.user = di.readUTF();
				conn.password = di.readUTF();
				conn.port = di.readUTF();
				conn.application = di.readUTF();
				conn.commandline = di.readUTF();
				conn.autolaunch = di.readBoolean();
				conn.autoZoom = di.readBoolean();
				// An entry is added only after all its fields are read, so a file cut off
				// mid-entry drops just that entry.
				connections.add(conn);
			}
		} catch (IOException e) {
			// Nothing stored yet, or a short file: the entries read so far are kept.
		}
		return connections;
	}

	public static void writeStoredData(List<ConnectionData> connections, ConnectionData hiddenDemoGateway)
	{
		List<ConnectionData> stored = new ArrayList<ConnectionData>();
		for (ConnectionData conn : connections) {
			if (!conn.isAddButton())
				stored.add(conn);
		}
		// The demo gateway goes last, so on reading it comes back as the final element.
		if (hiddenDemoGateway != null)
			stored.add(hiddenDemoGateway);

		try (FileOutputStream fos = GoGlobalActivity.mainActivity.openFileOutput(FILE_NAME, android.content.Context.MODE_PRIVATE)) {
			DataOutputStream dos = new DataOutputStream(fos);
			dos.writeInt(DATA_FILE_FORMAT_ID);
			dos.writeInt(stored.size());
			for (ConnectionData conn : stored) {
				// text() turns null into an empty string, because writeUTF throws on null.
				dos.writeUTF(text(conn.url));
				dos.writeBoolean(conn.isGateway);
				dos.writeUTF(text(conn.name));
				dos.writeUTF(text(conn.protocol));
				dos.writeUTF(text(conn.user));
				dos.writeUTF(text(conn.password));
				dos.writeUTF(text(conn.port));
				dos.writeUTF(text(conn.application));
				dos.writeUTF(text(conn.commandline));
				dos.writeBoolean(conn.autolaunch);
				dos.writeBoolean(conn.autoZoom);
			}
		} catch (IOException e) {
			// A failed write is only printed; a cut-off file is later read up to its last whole
			// entry.
			e.printStackTrace();
		}
	}

	public static void resetData()
	{
		// With the file gone, openFileInput throws, and readStoredData then returns an empty list.
		GoGlobalActivity.mainActivity.deleteFile(FILE_NAME);
	}

	private static String text(String value)
	{
		return value == null ? "" : value;
	}
}
