/*
 * Holds the startup preferences and saves or loads them as one binary record in the app's private
 * file STARTUP_DATA. writeSettings always writes the newest layout, headed by
 * SETTINGS_FILE_FORMAT_ID. readSettings reads that leading ID first and then only the fields that
 * layout contains, so older files keep the field defaults for the rest. An IOException on either
 * side is printed and swallowed, so a missing file leaves every default, and a short file keeps
 * whatever fields were read before the end.
 */
package com.velletix.goglobal;

import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class StartupSettings
{
	public static final int SETTINGS_FILE_FORMAT_ID = 5;
	
	public boolean m_autoHideToolbar = false;
	public boolean m_autoConnect = false;
	public String m_autoLaunch = new String("");
	public boolean m_allowGatewayConnections = false;
	public boolean m_scaleSessionResolution = true;
	public int m_resolutionWidth = 0;
	public int m_resolutionHeight = 0;
	
	StartupSettings() 
	{
	}
	
    public void readSettings(Context context) 
    {
        try (FileInputStream fis = context.openFileInput("STARTUP_DATA")) {
    		DataInputStream di = new DataInputStream(fis);
    		
    		int fileFormatId = di.readInt();
    		
    		// Reads follow the exact order writeSettings uses; for example a version 3 file holds
    		// gateway, toolbar, launch text and connect, so scaling stays true and width and
    		// height stay 0.
    		if(fileFormatId >= 3)
    			m_allowGatewayConnections = di.readBoolean();

    		if(fileFormatId >= 2)
    		{
                m_autoHideToolbar = di.readBoolean();
                m_autoLaunch = di.readUTF();
    		}
   			// Read for every format version, including 1.
   			m_autoConnect = di.readBoolean();
   			
   			if(fileFormatId >= 4)
   				m_scaleSessionResolution = di.readBoolean();

   			if(fileFormatId >= 5)
   			{
   				m_resolutionWidth = di.readInt();
   				m_resolutionHeight = di.readInt();
   			}
    	} catch (IOException e) {
    		
    		e.printStackTrace();
    	}
    }
    
    public void writeSettings(Context context)
    {
        try (FileOutputStream fos = context.openFileOutput("STARTUP_DATA", Context.MODE_PRIVATE)) {
    		DataOutputStream dos = new DataOutputStream(fos);
    		
    		dos.writeInt(SETTINGS_FILE_FORMAT_ID);
			dos.writeBoolean(m_allowGatewayConnections);
            dos.writeBoolean(m_autoHideToolbar);
            dos.writeUTF(m_autoLaunch);
            dos.writeBoolean(m_autoConnect);
            dos.writeBoolean(m_scaleSessionResolution);
            dos.writeInt(m_resolutionWidth);
            dos.writeInt(m_resolutionHeight);
    	} catch (IOException e) {
    		
    		e.printStackTrace();
    	}
    }
}
