/*
 * Drives the connections screen through its real views and dialogs under Robolectric, checking
 * both the grid cells and the stored file. The add helper opens the Add entry's ConnectionDialog,
 * fills it and saves. Tests then read back through DataStorage.readStoredData and the
 * AppTestSupport finders. Within a test the stored file outlives an activity, so a second start()
 * sees what the first one saved.
 */
package com.velletix.goglobal;

import static com.velletix.goglobal.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ConnectionsScreenTest {

	/** Opens the Add dialog, fills it and presses Save; returns the dialog. */
	static ConnectionDialog add(GoGlobalActivity activity, boolean gateway, String address, String description, String port) {
		// The Add cell opens a ConnectionDialog, which is fetched as the latest dialog.
		addItem(activity).performClick();
		ConnectionDialog dialog = (ConnectionDialog) ShadowDialog.getLatestDialog();
		if (gateway) {
			// The gateway toggle is pressed before the fields are filled, matching what a user
			// does.
			dialog.gatewayButton.performClick();
		}
		dialog.address.setText(address);
		dialog.description.setText(description);
		dialog.port.setText(port);
		// The right button is Save.
		dialog.rightButton.performClick();
		return dialog;
	}

	static String content(GoGlobalActivity activity) {
		// The class name of the top content view tells which screen is showing.
		return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0).getClass().getSimpleName();
	}

	@Test
	public void startShowsSplashThenConnectionsScreen() {
		GoGlobalActivity activity = launch(null).get();
		assertEquals("SplashView", content(activity));

		idle(GoGlobalActivity.SPLASH_TIMER);
		ConnectionsView screen = activity.m_ConnectionsView;
		assertEquals("ConnectionsView", content(activity));
		assertEquals("Connections", screen.header.titleText.getText().toString());
		assertNotNull(addItem(activity));
		assertEquals(View.VISIBLE, screen.footer.centerButton.getVisibility());
		assertEquals(View.VISIBLE, screen.footer.rightButton.getVisibility());
		assertEquals(View.INVISIBLE, screen.footer.leftButton.getVisibility());

		// a title too long for the header is kept clear of the buttons' room
		screen.header.setTitle(new String(new char[1000]).replace('\0', 'W'));
		screen.header.layout(0, 0, 400, 60);
		// The title container width leaves room for two header buttons plus 10 px: 400 − 2 ×
		// buttonWidth − 10.
		assertEquals(400 - 2 * screen.header.buttonWidth - 10, screen.header.titleContainer.getWidth());
	}

	@Test
	public void addedConnectionIsShownAndSurvivesRestart() {
		GoGlobalActivity activity = start();
		ConnectionDialog dialog = add(activity, false, " office.example ", "Office", "3389");

		assertFalse(dialog.isShowing());
		assertNotNull(item(activity, "Office"));
		ConnectionData saved = DataStorage.readStoredData().get(0);
		// The stored address has the surrounding spaces of " office.example " removed.
		assertEquals("office.example", saved.url);
		assertEquals("3389", saved.port);

		// start() builds a new activity, which reloads the entry from the file.
		GoGlobalActivity restarted = start();
		assertNotSame(activity, restarted);
		assertNotNull(item(restarted, "Office"));
	}

	@Test
	public void emptyAddressAlertsAndSavesNothing() {
		GoGlobalActivity activity = start();
		// An address of only spaces counts as empty.
		ConnectionDialog dialog = add(activity, false, "   ", "Nowhere", "");

		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(alert.isShowing());
		assertEquals(activity.getString(R.string.connection_missing_msg), shadowOf(alert).getMessage().toString());
		assertTrue(dialog.isShowing());
		assertNull(item(activity, "Nowhere"));
		assertTrue(DataStorage.readStoredData().isEmpty());
	}

	@Test
	public void emptyPortAndDescriptionTakeDefaults() {
		GoGlobalActivity activity = start();
		// With port and description left empty, a host gets port 491, a gateway gets 8080, and
		// each is named after its address.
		add(activity, false, "host.example", "", "");
		add(activity, true, "gate.example", "", "");

		List<ConnectionData> stored = DataStorage.readStoredData();
		assertEquals("host.example", stored.get(0).name);
		assertEquals("491", stored.get(0).port);
		assertFalse(stored.get(0).isGateway);
		assertEquals("gate.example", stored.get(1).name);
		assertEquals("8080", stored.get(1).port);
		assertTrue(stored.get(1).isGateway);
	}

	@Test
	public void viewEditAndDeleteAConnection() {
		GoGlobalActivity activity = start();
		add(activity, false, "office.example", "Office", "");

		item(activity, "Office").performClick();
		ConnectionDialog dialog = (ConnectionDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// An existing entry opens read-only, with the address field disabled.
		assertFalse(dialog.address.isEnabled());
		assertEquals("office.example", dialog.address.getText().toString());
		dialog.closeButton.performClick();
		assertFalse(dialog.isShowing());

		item(activity, "Office").performClick();
		// The left button switches the dialog to edit mode; pressed again in edit mode, it asks to
		// delete.
		dialog.leftButton.performClick();
		assertTrue(dialog.address.isEnabled());
		dialog.description.setText("Head Office");
		dialog.rightButton.performClick();
		assertNull(item(activity, "Office"));
		assertNotNull(item(activity, "Head Office"));
		assertEquals("Head Office", DataStorage.readStoredData().get(0).name);

		item(activity, "Head Office").performClick();
		dialog.leftButton.performClick();
		dialog.leftButton.performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs the work posted by the confirmation before the checks.
		idle(0);
		assertNull(item(activity, "Head Office"));
		assertTrue(activity.m_ConnectionsView.connections.isEmpty());
		assertTrue(DataStorage.readStoredData().isEmpty());
	}

	@Test
	public void sslBoxIsWhatTheGatewayGets() {
		GoGlobalActivity activity = start();
		addItem(activity).performClick();
		ConnectionDialog dialog = (ConnectionDialog) ShadowDialog.getLatestDialog();
		dialog.gatewayButton.performClick();
		dialog.address.setText("gate.example");
		dialog.ssl.setChecked(true);
		dialog.rightButton.performClick();
		assertEquals("https://", DataStorage.readStoredData().get(0).protocol);

		item(activity, "gate.example").performClick();
		dialog.leftButton.performClick();
		dialog.ssl.setChecked(false);
		dialog.rightButton.performClick();
		assertEquals("http://", DataStorage.readStoredData().get(0).protocol);
	}

	@Test
	public void editRefusedForAnEmptyAddressLeavesTheEntryAsItWas() {
		GoGlobalActivity activity = start();
		add(activity, false, "office.example", "Office", "");

		item(activity, "Office").performClick();
		ConnectionDialog dialog = (ConnectionDialog) ShadowDialog.getLatestDialog();
		dialog.leftButton.performClick();
		dialog.address.setText("");
		dialog.description.setText("Moved");
		dialog.port.setText("99");
		// Saving with an empty address is refused with an alert, so none of the new values are
		// applied.
		dialog.rightButton.performClick();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		dialog.closeButton.performClick();

		ConnectionData entry = item(activity, "Office").data;
		assertEquals("office.example", entry.url);
		assertEquals("Office", entry.name);
		assertEquals("491", entry.port);
		// Adding another entry rewrites the file, which shows the refused edit never reached the
		// stored list.
		add(activity, false, "home.example", "Home", "");
		assertEquals("office.example", DataStorage.readStoredData().get(0).url);
	}

	@Test
	public void backClosesDialogThenTwiceExits() {
		GoGlobalActivity activity = start();
		addItem(activity).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The first back press closes the dialog, the next does not finish the activity, and the
		// one after that does.
		activity.onBackPressed();
		assertFalse(dialog.isShowing());

		activity.onBackPressed();
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}
}
