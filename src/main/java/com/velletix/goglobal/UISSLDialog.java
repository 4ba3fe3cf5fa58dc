/*
 * Shows a modal Android dialog that reports three certificate checks and records the user's choice
 * in the static field NativeInterface.sslDlgResult. The caller constructs it and then calls init,
 * which builds the alert layout and shows it. The View Certificate button builds the certificate
 * layout once, on first use. That layout is filled from text files in the app's private storage
 * whose names start with the file root plus "Readable", and the two layouts are swapped with
 * setContentView. Only Yes, No and Install close the dialog, after writing code 0, 1, or 2 or 3
 * respectively.
 */
package com.velletix.goglobal;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Holds two content layouts that are swapped in place rather than stacked. m_AlertLayout is built
 * in init, and m_CertLayout is built by initCertView the first time the user views the
 * certificates.
 */
public class UISSLDialog extends Dialog
{
 
	Context					m_Context;
	LinearLayout 			m_AlertLayout = null;
	LinearLayout 			m_CertLayout = null;
	/**
	 * Gets one name per "Subject" pair found across all parsed files, in file order. A list
	 * position is passed straight to setCertFile as a file index, so the two match only when each
	 * file has exactly one Subject pair.
	 */
	public ArrayList<String>	m_CertNames;
	/**
	 * Holds one entry per "Readable" file, in the order Context.fileList() returned the names.
	 */
	public ArrayList<CertData>	m_CertFileData;
	/**
	 * Prefix for file names in the app's private files directory. "Readable" is appended for the
	 * files that are parsed and "Data" for the files that are installed.
	 */
	String					m_FileRoot;
	ListView    			m_CertList;
	CertListAdapter			m_CertListAdapter;
	CertGridAdapter			m_CertGridAdapter;
	
	GridView				m_GridView;
	TextView				m_IssuedBy;
	TextView				m_IssuedTo;
	TextView				m_ValidFrom;
	TextView				m_ValidTo;
	TextView				m_DataText;
	/**
	 * View id, equal to the grid position, of the highlighted name cell. The value cell next to it
	 * has id + 1, and -2 means no row is highlighted.
	 */
	int						m_PreviousGridSelection;
	/**
	 * Drawable resource ids supplied by the caller, shown next to a passed check and a failed
	 * check respectively.
	 */
	int						checkResourceId;
	int						xResourceId;
	
	
	/**
	 * Parsed pairs for one file. The four display strings stay null until setCertFile first
	 * derives them, and a null issuedBy is what triggers that derivation.
	 */
	public class CertData
	{
		public String			certName;
		public String			issuedBy;
		public String			issuedTo;
		public String			validFrom;
		public String			validTo;
		
		/**
		 * Entries in the order they appear in the file; pairs with an empty name or value have
		 * already been removed.
		 */
		public ArrayList<NameValuePair>	data;
	}
	
	public class NameValuePair
	{	
		public String		name;
		public String		value;
	}

	/**
	 * Only stores the context; init must be called afterwards to build and show anything.
	 */
	public UISSLDialog(Context context)
	{
		super(context);
		
		m_Context = context;
	}

	/**
	 * Stores the configuration, builds the alert layout and shows it. The three flags pick the
	 * check or cross icon and the wording for the issuer, date and name rows.
	 */
	public void init( boolean validIssuer, boolean validDate, boolean validName, String fileRoot, int checkId, int xId)
	{ 
		m_FileRoot = fileRoot;
		
		// -2 is the "no grid row highlighted" marker that setCertFile and DataGridPressed test
		// for.
		m_PreviousGridSelection = -2;
		
		checkResourceId = checkId;
		xResourceId = xId;
		
		// With Back and outside touches disabled, the dialog can only close through a button that
		// sets a result code first.
		this.setCancelable(false);
		this.setCanceledOnTouchOutside(false);
		// Must run before setAlertView, which passes m_AlertLayout to setContentView.
		initAlertView( validIssuer, validDate, validName );
		setAlertView();
		  
		show(); 
	}
	
	/**
	 * Used for the first display and again by the OK button to return from the certificate view;
	 * the layout is kept between switches.
	 */
	public void setAlertView()
	{
		setTitle("Security Alert");
		
		  
		setContentView(m_AlertLayout);
	}
	
	/**
	 * m_CertLayout must already exist; viewButtonClicked ensures this by calling initCertView
	 * first.
	 */
	public void setCertView()
	{
		setTitle("Viewing Certificate");
		
		
		setContentView(m_CertLayout);
	}

	/**
	 * Builds a vertical stack: the message, three status rows, the question, and a bar with Yes,
	 * No and View Certificate buttons. Each status row puts an 80-pixel icon on the left and its
	 * text to the right.
	 */
	public void initAlertView(boolean validIssuer, boolean validDate, boolean validName)
	{
		
        m_AlertLayout = new LinearLayout(m_Context);
        m_AlertLayout.setOrientation(LinearLayout.VERTICAL);
        m_AlertLayout.setPadding(10, 10, 10, 10);
        
        RelativeLayout messageRow = new RelativeLayout(m_Context);
        RelativeLayout.LayoutParams lpMessageText = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        lpMessageText.addRule(RelativeLayout.CENTER_HORIZONTAL);
        TextView messageText = new TextView(m_Context);
        messageText.setText("Information you exchange with this site cannot be viewed or changed by others. However, there is a problem with the site's security certificate.");
        messageRow.addView(messageText, lpMessageText);
        LayoutParams lpMessageRow = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        m_AlertLayout.addView(messageRow, lpMessageRow );
        
        RelativeLayout issuerRow = new RelativeLayout(m_Context);
        RelativeLayout.LayoutParams lpIssuerIcon = new RelativeLayout.LayoutParams(80, 80);
        lpIssuerIcon.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lpIssuerIcon.addRule(RelativeLayout.CENTER_VERTICAL);
        ImageView issuerIcon = new ImageView(m_Context);
        if (validIssuer)
        	issuerIcon.setImageResource(checkResourceId);
        else
        	issuerIcon.setImageResource(xResourceId);
        // The id is only looked up by the RIGHT_OF rule inside this row's own RelativeLayout, so
        // each row can reuse id 1.
        issuerIcon.setId(1);
        issuerRow.addView(issuerIcon, lpIssuerIcon);
        
        RelativeLayout.LayoutParams lpIssuerText = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lpIssuerText.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        // Anchoring the text both right of the icon and to the parent's right edge makes it fill
        // the space left over, so it wraps instead of overlapping the icon.
        lpIssuerText.addRule(RelativeLayout.RIGHT_OF, 1);
        lpIssuerText.addRule(RelativeLayout.CENTER_VERTICAL);
        TextView issuerText = new TextView(m_Context);
        if (validIssuer)
        	issuerText.setText("The security certificate was issued by a company you have chosen to trust.");
        else 
        	issuerText.setText("The security certificate was issued by a company you have not chosen to trust. View the certificate to determine whether you want to trust the certifying authority.");
        issuerRow.addView(issuerText, lpIssuerText);        
        
        LayoutParams lpIssuerRow = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);  
        m_AlertLayout.addView(issuerRow, lpIssuerRow );
        
        RelativeLayout dateRow = new RelativeLayout(m_Context);
        RelativeLayout.LayoutParams lpDateIcon = new RelativeLayout.LayoutParams(80, 80);
        lpDateIcon.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lpDateIcon.addRule(RelativeLayout.CENTER_VERTICAL);
        ImageView dateIcon = new ImageView(m_Context);
        if (validDate)
        	dateIcon.setImageResource(checkResourceId);
        else
        	dateIcon.setImageResource(xResourceId);
        dateIcon.setId(1);
        dateRow.addView(dateIcon, lpDateIcon);
        
        RelativeLayout.LayoutParams lpDateText = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lpDateText.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lpDateText.addRule(RelativeLayout.RIGHT_OF, 1);
        lpDateText.addRule(RelativeLayout.CENTER_VERTICAL);
        TextView dateText = new TextView(m_Context);
        if (validDate)
        	dateText.setText("The security certificate date is valid.");
        else 
        	dateText.setText("The security certificate date is not valid.");
        dateRow.addView(dateText, lpDateText);        
        
        LayoutParams lpDateRow = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        m_AlertLayout.addView(dateRow, lpDateRow );
        
        RelativeLayout nameRow = new RelativeLayout(m_Context);
        RelativeLayout.LayoutParams lpNameIcon = new RelativeLayout.LayoutParams(80, 80);
        lpNameIcon.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lpNameIcon.addRule(RelativeLayout.CENTER_VERTICAL);
        ImageView nameIcon = new ImageView(m_Context);
        if (validName)
        	nameIcon.setImageResource(checkResourceId);
        else
        	nameIcon.setImageResource(xResourceId);
        nameIcon.setId(1);
        nameRow.addView(nameIcon, lpNameIcon);
        
        RelativeLayout.LayoutParams lpNameText = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lpNameText.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lpNameText.addRule(RelativeLayout.RIGHT_OF, 1);
        lpNameText.addRule(RelativeLayout.CENTER_VERTICAL);
        TextView nameText = new TextView(m_Context);
        if (validName)
        	nameText.setText("The security certificate matches the name of the page you are trying to view.");
        else 
        	nameText.setText("The security certificate does not match the name of the page you are trying to view.");
        nameRow.addView(nameText, lpNameText);        
        
        LayoutParams lpNameRow = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        m_AlertLayout.addView(nameRow, lpNameRow );
        
        LayoutParams lpProceedText = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        TextView proceedText = new TextView(m_Context);
        proceedText.setText("Do you want to proceed?" );
        m_AlertLayout.addView(proceedText, lpProceedText );
        
        RelativeLayout buttonBar = new RelativeLayout(m_Context);
        RelativeLayout.LayoutParams lpYesButton = new RelativeLayout.LayoutParams(150, LayoutParams.WRAP_CONTENT);
        lpYesButton.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        Button yesButton =  new Button(m_Context);
        yesButton.setText("Yes");
        yesButton.setTextColor(Color.WHITE);
        yesButton.setOnClickListener(new View.OnClickListener()
        {  	   	   		        	
        	@Override
            public void onClick(View v) 
        	{
        		yesButtonClicked();
        	}
        });
        // The No button's RIGHT_OF rule refers to id 1 in this bar, which places it directly after
        // Yes.
        yesButton.setId(1);     
        buttonBar.addView(yesButton, lpYesButton);

        
        RelativeLayout.LayoutParams lpNoButton = new RelativeLayout.LayoutParams(150, LayoutParams.WRAP_CONTENT);
        lpNoButton.addRule(RelativeLayout.RIGHT_OF, 1);
        Button noButton =  new Button(m_Context);
        noButton.setText("No");
        noButton.setTextColor(Color.WHITE);
        noButton.setOnClickListener(new View.OnClickListener()
        {  	
        	@Override
            public void onClick(View v) 
        	{
        		noButtonClicked();
        	}
        });
        
        buttonBar.addView(noButton, lpNoButton);        
        
        // Pinned to the right edge, so the gap between No and View Certificate grows with the
        // dialog width.
        RelativeLayout.LayoutParams lpViewButton = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lpViewButton.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        Button viewButton =  new Button(m_Context);
        viewButton.setText("View Certificate");
        viewButton.setTextColor(Color.WHITE);
        viewButton.setOnClickListener(new View.OnClickListener()
        {  	
        	@Override
            public void onClick(View v) 
        	{
        		viewButtonClicked();
        	}
        });
        
        buttonBar.addView(viewButton, lpViewButton);   
        LayoutParams lpButtonBar = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        m_AlertLayout.addView(buttonBar, lpButtonBar);
	}
	
	/**
	 * Rebuilds m_CertFileData from every private file whose name starts with the file root plus
	 * "Readable". Each line becomes a new name/value entry or continues the previous one. An I/O
	 * error stops the whole scan; files parsed before it are kept, and the failing file is not
	 * added.
	 */
	public void parseCertFiles()
	{
		m_CertFileData = new ArrayList<CertData>();
		
		try
		{
			String dataFileRoot = m_FileRoot + "Readable";
			// Names come in whatever order fileList returns them, and that order becomes the order
			// of files in the list and the index used by setCertFile.
			String[] fileList = m_Context.fileList();
			for( int i = 0; i < fileList.length; ++i)
			{
				CertData  certData;
				
				if (fileList[i].startsWith(dataFileRoot))
				{
					NameValuePair nameValue = null;
					// Display strings start as null so that setCertFile knows they still have to
					// be derived.
					certData = new CertData();
					certData.data = new ArrayList<NameValuePair>();
					certData.issuedBy = null;
					certData.issuedTo = null;
					certData.validFrom = null;
					certData.validTo = null;
								
					File path = m_Context.getFilesDir();
					String absPath = path.getAbsolutePath();
					String absName = absPath + "/" + fileList[i];
					
					FileReader fr = new FileReader(absName);
					if (fr != null )
					{
						BufferedReader br = new BufferedReader(fr);
						// readLine strips line terminators, so each line holds only its text.
						String line = br.readLine();
						while( line != null )
						{
							// Trimming removes indentation, so the first-character test below sees
							// the first visible character.
							line = line.trim();
			
							if (line.length() > 0)
							{
								// A line starting with an upper-case name followed by ':' (or "Validity")
								// and whitespace starts a new entry; other lines continue the previous value.
								boolean addToPreviousValue = true;
								
								// Example: for "Subject: C=US, CN=host" the colon is at 7 and the
								// value starts at 8, which holds a space. The first character 'S'
								// is upper case, so this creates the entry "Subject" with the
								// value "C=US, CN=host".
								int splitIndex = line.indexOf(':');
								int	valueStartIndex = splitIndex + 1;
								if (splitIndex == -1 )
								{
									// A line with no colon can still start an entry if it contains
									// "Validity"; the eight characters of that word are skipped to
									// find the value.
									splitIndex = line.indexOf("Validity");
									valueStartIndex = splitIndex + 8;
								}	
								if (splitIndex != -1)
								{
									// When the colon or "Validity" ends the line, as in "Issuer:",
									// the else branch creates an entry with an empty value. The
									// lines that follow then append to it.
									if (valueStartIndex < line.length())
									{
										char nextCharAfterSplit = line.charAt(valueStartIndex);
										// Lines such as "12:34:56", or ones starting with a
										// lower-case letter, fail this test. They stay as
										// continuation text of the previous entry.
										if ( ( (line.charAt(0) >= 'A') && (line.charAt(0) <= 'Z') ) && 
												( (nextCharAfterSplit == ' ') || (nextCharAfterSplit == '\t') || (nextCharAfterSplit == '\n') ) )
										{
											addToPreviousValue = false;
											String name = line.substring(0, splitIndex);
											String value = line.substring(valueStartIndex);
										
											nameValue = new NameValuePair();
											if (name != null)
												name = name.trim();
											if (name != null )
												nameValue.name = name;
											else 
												nameValue.name = new String(""); 
											if (value != null)
												value = value.trim();
											if (value != null )
												nameValue.value = value;
											else 
												nameValue.value = new String(""); 
		
											certData.data.add(nameValue);
										}
									}
									else
									{
										// In this branch the name is not trimmed.
										addToPreviousValue = false;
										nameValue = new NameValuePair();
										nameValue.name = line.substring(0, splitIndex);
										nameValue.value = new String("");
										certData.data.add(nameValue);
									}
								}
								
								// Continuation text is joined with no separator. Lines that come
								// before the file's first entry are discarded because nameValue is
								// still null.
								if (addToPreviousValue && (nameValue != null) )
								{
									if (line.isEmpty() == false)
										nameValue.value = nameValue.value + line;
								}
							}
							
							line = br.readLine();
						}
						br.close();
					}
					// Drop entries with an empty name or value
					int c = 0;
					// The index advances only when nothing is removed, so the element that slides
					// into slot c is checked as well.
					while( c < certData.data.size())
					{
						NameValuePair pair = certData.data.get(c);	
						if ( (pair.name.isEmpty() == true) || (pair.value.isEmpty() == true) )
							certData.data.remove(c);
						else
							++c;
					}
					m_CertFileData.add(certData);
				}		
			}	
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}	
		
		
	}

	/**
	 * Shows one parsed file. It derives the four summary strings the first time, clears any
	 * highlighted grid row, loads the file's pairs into the grid, marks the file in the list, and
	 * resets the detail text.
	 */
	public void setCertFile(int fileNumber)
	{
		// fileNumber must be a valid index into m_CertFileData. initCertView passes size - 1
		// only when a file was parsed.
		CertData certData = m_CertFileData.get(fileNumber);
		
		// A file with no Issuer entry keeps issuedBy null, so this derivation runs again on each
		// selection of that file.
		if ( certData.issuedBy == null )
		{
			for ( int i = 0; i < certData.data.size(); ++i )
			{
				NameValuePair nameValue = certData.data.get(i);
			
				if ( nameValue.name.equalsIgnoreCase( "Issuer") )
				{
					int cnIndex = nameValue.value.indexOf("CN=");
					if ( cnIndex != -1)
					{
						cnIndex += 3;
						int endIndex = cnIndex;
						while ( (nameValue.value.length() > endIndex) && (nameValue.value.charAt(endIndex) != '/') && (nameValue.value.charAt(endIndex) != ',') )
							++endIndex;
						certData.issuedBy = "Issued By: " + nameValue.value.substring(cnIndex, endIndex);
					}
					else
					{
						// When there is no CN, only the label is shown.
						certData.issuedBy = new String("Issued By:"); 
					}
				}
				else if ( nameValue.name.equalsIgnoreCase( "Subject") )
				{
					int cnIndex = nameValue.value.indexOf("CN=");
					if ( cnIndex != -1)
					{
						cnIndex += 3;
						int endIndex = cnIndex;
						while ( (nameValue.value.length() > endIndex) && (nameValue.value.charAt(endIndex) != '/') && (nameValue.value.charAt(endIndex) != ',') )
							++endIndex;
						certData.issuedTo = "Issued To: " + nameValue.value.substring(cnIndex, endIndex);
					}
					else
					{
						certData.issuedTo = new String("Issued To:"); 
					}
				}
				else if ( nameValue.name.startsWith( "Not Before") )
					certData.validFrom =  "Valid From: " + nameValue.value;
				else if ( nameValue.name.startsWith( "Not After") )
					certData.validTo = "Valid To: " + nameValue.value;
			}
		}
		
		// DataGridPressed highlights a row as the two cells with ids p and p + 1, so both are
		// reset to black on white here.
		if (m_PreviousGridSelection != -2)
		{
			// findViewById returns null when no cell with that id is currently attached to the
			// grid; those cells are skipped.
			TextView prevSelectionView = (TextView) m_GridView.findViewById(m_PreviousGridSelection);
			if (prevSelectionView != null )
			{
				prevSelectionView.setBackgroundColor(Color.WHITE);
				prevSelectionView.setTextColor(Color.BLACK);
				TextView prevSelectionView1 = (TextView) m_GridView.findViewById(m_PreviousGridSelection + 1);
				
				if (prevSelectionView1 != null)
				{
					prevSelectionView1.setBackgroundColor(Color.WHITE);
					prevSelectionView1.setTextColor(Color.BLACK);
				}
			}
			m_PreviousGridSelection = -2;
		}
		
		// Passes the same -2 "no row" value to the adapter, matching the reset of
		// m_PreviousGridSelection.
		m_CertGridAdapter.setSelection(-2);
		m_CertGridAdapter.setData(certData);
		m_CertGridAdapter.notifyDataSetChanged();
		// A new file's pairs start scrolled to the top rather than keeping the previous file's
		// scroll offset.
		m_GridView.scrollTo(0, 0);
		
		
		// The invalidate call makes the list redraw so that it shows the new selection.
		m_CertListAdapter.setSelection(fileNumber);
		m_CertListAdapter.notifyDataSetInvalidated();
		
		m_IssuedBy.setText(certData.issuedBy);
		m_IssuedTo.setText(certData.issuedTo);
		m_ValidFrom.setText(certData.validFrom);
		m_ValidTo.setText(certData.validTo);
		
		// A single space clears the detail text and matches what initCertView sets at start.
		m_DataText.setText(" ");
		m_DataText.scrollTo(0,0);
		
	}
	
	/**
	 * Rebuilds the list names from each file's "Subject" pairs. The CN text is used when present,
	 * and "Certificate" when there is no CN.
	 */
	public void populateCertList()
	{
		m_CertNames = new ArrayList<String>();
		
		for ( int f = 0; f < m_CertFileData.size(); ++f)
		{
			CertData certData = m_CertFileData.get(f);	
			for ( int d = 0; d < certData.data.size(); ++d)
			{
				NameValuePair nameValue = certData.data.get(d);
				if ( nameValue.name.equalsIgnoreCase( "Subject") )
				{
					int cnIndex = nameValue.value.indexOf("CN=");
					if ( cnIndex != -1)
					{
						cnIndex += 3;
						int endIndex = cnIndex;
						while ( (nameValue.value.length() > endIndex) && (nameValue.value.charAt(endIndex) != '/') && (nameValue.value.charAt(endIndex) != ',') )
							++endIndex;
						String certName = nameValue.value.substring(cnIndex, endIndex);
						m_CertNames.add(certName);
					}
					else
					{
						String certName = new String("Certificate");
						m_CertNames.add(certName);
					}
				}
			}
		}
		
		// m_CertListAdapter must exist first; initCertView creates it before calling this method.
		m_CertListAdapter.setData(m_CertNames);
	}

	/**
	 * Parses the files, then builds the certificate layout: the file list, four summary lines, a
	 * two-column grid of pairs, a scrolling detail box, and OK/Install buttons. It runs once, the
	 * first time View Certificate is pressed.
	 */
	public void initCertView()
	{
		parseCertFiles();
		
		m_CertLayout = new LinearLayout(m_Context);
        m_CertLayout.setOrientation(LinearLayout.VERTICAL);
        m_CertLayout.setPadding(10, 10, 10, 10);
                
        m_CertList = new ListView(m_Context);
        m_CertListAdapter = new CertListAdapter(m_Context);
        m_CertList.setAdapter(m_CertListAdapter);
        m_CertList.setBackgroundColor(Color.WHITE);
        m_CertList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
        	@Override
            public void onItemClick(AdapterView <?> adapter, View v, int position, long id)
        	{
        		CertListPressed(position);
        	}
        });
        
        // Called after the adapter is created and attached, since it hands the names to that
        // adapter.
        populateCertList();
        
    	RelativeLayout certListRow = new RelativeLayout(m_Context);
    	RelativeLayout.LayoutParams lpCertList = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    	lpCertList.addRule(RelativeLayout.CENTER_HORIZONTAL);	
    	certListRow.addView(m_CertList, lpCertList );
    	LayoutParams lpCertListRow = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
    	m_CertLayout.addView(certListRow, lpCertListRow );
    	
    	LayoutParams lpIssuedTo = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
    	m_IssuedTo = new TextView(m_Context);
    	m_IssuedTo.setText("Issued To:");
    	m_CertLayout.addView(m_IssuedTo, lpIssuedTo );
    	
    	LayoutParams lpIssuedBy = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
    	m_IssuedBy = new TextView(m_Context);
    	m_IssuedBy.setText("Issued By:");
    	m_CertLayout.addView(m_IssuedBy, lpIssuedBy );
    	
    	LayoutParams lpValidFrom = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
    	m_ValidFrom = new TextView(m_Context);
    	m_ValidFrom.setText("Valid From:");
    	m_CertLayout.addView(m_ValidFrom, lpValidFrom );
    	
    	LayoutParams lpValidTo = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
    	m_ValidTo = new TextView(m_Context);
    	m_ValidTo.setText("Valid To:");
    	m_CertLayout.addView(m_ValidTo, lpValidTo);
    	
    	// Two columns of fixed 150-pixel height. Each pair occupies an even position (name) and
    	// the odd position after it (value).
    	LayoutParams lpGridView = new LayoutParams(LayoutParams.FILL_PARENT, 150);
    	m_GridView = new GridView(m_Context);   	
    	m_CertGridAdapter = new CertGridAdapter(m_Context);
    	m_GridView.setAdapter(m_CertGridAdapter);
    	m_GridView.setBackgroundColor(Color.WHITE);
    	m_GridView.setNumColumns(2);
    	m_GridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
        	@Override
            public void onItemClick(AdapterView <?> adapter, View v, int position, long id)
        	{
        		DataGridPressed(position);
        	}
        });
    	m_CertLayout.addView(m_GridView, lpGridView);

    	RelativeLayout dataRow = new RelativeLayout(m_Context);
    	dataRow.setPadding(0, 10, 0, 0);
    	// The detail box is 100 pixels tall; ScrollingMovementMethod lets long values scroll
    	// inside it.
    	RelativeLayout.LayoutParams lpDataText = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, 100);
    	lpDataText.addRule(RelativeLayout.CENTER_HORIZONTAL);	

    	m_DataText = new TextView(m_Context);
    	m_DataText.setText(" ");
    	m_DataText.setBackgroundColor(Color.WHITE);
    	m_DataText.setTextColor(Color.BLACK);
    	m_DataText.setBackgroundColor(Color.WHITE);
    	m_DataText.setVerticalFadingEdgeEnabled(true);
    	m_DataText.setVerticalScrollBarEnabled(true);
    	m_DataText.setMovementMethod(new ScrollingMovementMethod());
    	dataRow.addView(m_DataText, lpDataText );
    	LayoutParams lpDataRow = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
    	m_CertLayout.addView(dataRow, lpDataRow);

        RelativeLayout buttonBar = new RelativeLayout(m_Context);
        RelativeLayout.LayoutParams lpOkButton = new RelativeLayout.LayoutParams(150, LayoutParams.WRAP_CONTENT);
        lpOkButton.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        Button okButton =  new Button(m_Context);
        okButton.setText("OK");
        okButton.setTextColor(Color.WHITE);
        okButton.setOnClickListener(new View.OnClickListener()
        {  	
        	@Override
            public void onClick(View v) 
        	{
        		okButtonClicked();
        	}
        });
        buttonBar.addView(okButton, lpOkButton);
 
        RelativeLayout.LayoutParams lpInstallButton = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lpInstallButton.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        Button installButton =  new Button(m_Context);
        // The label only changes for plural; the install action copies every "Data" file either
        // way.
        if (m_CertFileData.size() > 1)
        	installButton.setText("Install Certificates");
        else
        	installButton.setText("Install Certificate");
        installButton.setTextColor(Color.WHITE);
        installButton.setOnClickListener(new View.OnClickListener()
        {  	
        	@Override
            public void onClick(View v) 
        	{
        		installCertificateButtonClicked();
        	}
        });
        buttonBar.addView(installButton, lpInstallButton);
        
        LayoutParams lpButtonBar = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        m_CertLayout.addView(buttonBar, lpButtonBar);

        // This runs last because setCertFile uses the grid, adapters and text views created above.
        // The last parsed file is shown first; with none, the view stays empty.
        if (m_CertFileData.size() > 0)
        	setCertFile( m_CertFileData.size() - 1);
        
	}
	
    /**
     * The list position is used directly as the index into m_CertFileData.
     */
    public void CertListPressed(int position)
    {
    	setCertFile(position);
    }
    
    /**
     * Highlights the tapped row's two cells in blue and shows the adapter's item for that row in
     * the detail box. Any earlier highlight is cleared first.
     */
    public void DataGridPressed(int position)
    {
    	if (m_PreviousGridSelection != -2)
		{
			TextView prevSelectionView = (TextView) m_GridView.findViewById(m_PreviousGridSelection);
			if (prevSelectionView != null )
			{
				prevSelectionView.setBackgroundColor(Color.WHITE);
				prevSelectionView.setTextColor(Color.BLACK);
				TextView prevSelectionView1 = (TextView) m_GridView.findViewById(m_PreviousGridSelection + 1);
				
				if (prevSelectionView1 != null)
				{
					prevSelectionView1.setBackgroundColor(Color.WHITE);
					prevSelectionView1.setTextColor(Color.BLACK);
				}
			}
			m_PreviousGridSelection = -2;
		}
		
    	// Select the whole row: start from the name column
    	if ( (position %2 ) == 1)
    		--position;
    	
    	// Example: tapping position 5 is moved to 4, so cells 4 and 5 are highlighted and item 4
    	// is shown. If cell 4 is not attached, nothing is highlighted and no selection is
    	// recorded.
    	TextView selectionView = (TextView) m_GridView.findViewById(position);
		if (selectionView != null )
		{
			selectionView.setBackgroundColor(Color.BLUE);
			selectionView.setTextColor(Color.WHITE);
			m_PreviousGridSelection = position;
			m_CertGridAdapter.setSelection(position);
			
			TextView selectionView1 = (TextView) m_GridView.findViewById(position +1);
			if (selectionView1 != null)
			{
				selectionView1.setBackgroundColor(Color.BLUE);
				selectionView1.setTextColor(Color.WHITE);
			}
		}
		
    	
    	String value = (String)m_CertGridAdapter.getItem(position);
    	m_DataText.setText(value);
    	m_DataText.scrollTo( 0, 0);
    }
	/**
	 * Code 0 is written before dismissing.
	 */
	public void yesButtonClicked()
	{
		NativeInterface.sslDlgResult = 0;
		this.dismiss();
	}
	
	/**
	 * Code 1 is written before dismissing.
	 */
	public void noButtonClicked()
	{
		NativeInterface.sslDlgResult = 1;
		this.dismiss();
	}
	
	/**
	 * Builds the certificate view only once; later presses reuse the same layout and its parsed
	 * data.
	 */
	public void viewButtonClicked()
	{
		if (m_CertLayout == null)
			initCertView();
		setCertView();
	}
	
	/**
	 * Returns to the alert without writing a result code or closing the dialog.
	 */
	public void okButtonClicked()
	{
		setAlertView();
	}
	
	/**
	 * Appends the raw bytes of every private file whose name starts with the file root plus "Data"
	 * to "GGGlobalCertFile.cer". It writes 2 on success or 3 after an I/O error, and dismisses in
	 * both cases.
	 */
	public void installCertificateButtonClicked()
	{
		try
		{
			String dataFileRoot = m_FileRoot + "Data";
			// MODE_APPEND keeps the existing content of the output file, so each install adds its
			// bytes after whatever is already there.
			FileOutputStream fos = m_Context.openFileOutput("GGGlobalCertFile.cer", Context.MODE_APPEND);
			
			byte[] buffer = new byte[256];
			String[] fileList = m_Context.fileList();
			for( int i = 0; i < fileList.length; ++i)
			{
				if (fileList[i].startsWith(dataFileRoot))
				{
					FileInputStream fis = m_Context.openFileInput(fileList[i]);
					if (fis != null )
					{
						int count;
						// read returns -1 at end of file and may return fewer than 256 bytes, so
						// only count bytes are written each time.
						count = fis.read(buffer, 0, 256);
						while(count != -1)
						{
							fos.write(buffer, 0, count);
							count = fis.read(buffer, 0, 256);
						}
						fis.close();
					}
				}		
			}
			fos.close();
			NativeInterface.sslDlgResult = 2;
		}
		catch (FileNotFoundException e)
		{
			NativeInterface.sslDlgResult = 3;
			e.printStackTrace();
		}
		catch (IOException e)
		{
			NativeInterface.sslDlgResult = 3;
			e.printStackTrace();
		}	
		
		this.dismiss();
	}

}
