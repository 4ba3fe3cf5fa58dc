/*
 * Robolectric tests drive the settings dialog, the info panel and a gateway launch through the
 * activity's own footer buttons, options menu and dialogs. They then check what was stored by
 * reading it back fresh rather than trusting the dialog's fields. The helpers at the top open the
 * settings from the footer's right button, read a new StartupSettings, and switch gateway
 * connections on or off through Apply; the tests chain them. Every test starts from start(). The
 * Reset tests call idle(0) after confirming and before asserting.
 */
package com.velletix.goglobal;

import static com.velletix.goglobal.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsAndInfoTest {

	/**
	 * The footer's right button must show a SettingsDialog: the cast throws ClassCastException if
	 * the latest dialog is another kind, and the assertion fails if it is not showing.
	 */
	static SettingsDialog openSettings(GoGlobalActivity activity) {
		activity.m_ConnectionsView.footer.rightButton.performClick();
		SettingsDialog dialog = (SettingsDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	/**
	 * A new StartupSettings is read on each call, so tests see only what Apply or Reset stored,
	 * never unapplied edits.
	 */
	static StartupSettings stored(GoGlobalActivity activity) {
		StartupSettings settings = new StartupSettings();
		settings.readSettings(activity);
		return settings;
	}

	/**
	 * Each call opens a fresh dialog and commits the checkbox through Apply, so the stored setting
	 * changes before the caller goes on.
	 */
	static void setAllowGateways(GoGlobalActivity activity, boolean allow) {
		SettingsDialog dialog = openSettings(activity);
		dialog.m_AllowGatewayConnections.setChecked(allow);
		clickText(dialog.getWindow().getDecorView(), "Apply");
	}

	@Test
	public void applyStoresEveryFieldAndCancelStoresNothing() {
		GoGlobalActivity activity = start();
		SettingsDialog dialog = openSettings(activity);
		// Unchecking Pin is expected to store m_autoHideToolbar as true, so the stored flag is the
		// checkbox's inverse.
		dialog.m_PinToolbar.setChecked(false);
		dialog.m_AutoConnect.setChecked(true);
		dialog.m_AutoLaunch.setText("Notepad");
		dialog.m_ResolutionWidth.setText("1024");
		// "x" is not a number, so the test expects 0 to be stored for the height, while width
		// "1024" is stored as 1024.
		dialog.m_ResolutionHeight.setText("x");
		clickText(dialog.getWindow().getDecorView(), "Apply");

		assertFalse(dialog.isShowing());
		StartupSettings settings = stored(activity);
		assertTrue(settings.m_autoHideToolbar);
		assertTrue(settings.m_autoConnect);
		assertEquals("Notepad", settings.m_autoLaunch);
		assertEquals(1024, settings.m_resolutionWidth);
		assertEquals(0, settings.m_resolutionHeight);

		// Cancel must keep both edits out of storage, so the values from the earlier Apply remain.
		dialog = openSettings(activity);
		dialog.m_AutoLaunch.setText("Calc");
		dialog.m_AutoConnect.setChecked(false);
		clickText(dialog.getWindow().getDecorView(), "Cancel");
		assertFalse(dialog.isShowing());
		assertEquals("Notepad", stored(activity).m_autoLaunch);
		assertTrue(stored(activity).m_autoConnect);

		// A RoboMenuItem built with no id is enough to open the settings from the options menu as
		// well.
		activity.onOptionsItemSelected(new RoboMenuItem());
		assertTrue(ShadowDialog.getLatestDialog() instanceof SettingsDialog);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void demoGatewayIsHiddenWhileGatewaysAreNotAllowedAndKeptInStorage() {
		GoGlobalActivity activity = start();
		setAllowGateways(activity, true);
		ConnectionsScreenTest.add(activity, true, "demo.example", "Demo Gateway", "");
		assertNotNull(item(activity, "Demo Gateway"));

		// Turning gateways off hides the existing entry from the list without deleting it.
		setAllowGateways(activity, false);
		assertNull(item(activity, "Demo Gateway"));
		ConnectionsScreenTest.add(activity, false, "office.example", "Office", "");
		// Storage still holds two entries, with the demo gateway at index 1 behind Office, which
		// was added later.
		assertEquals(2, DataStorage.readStoredData().size());
		assertEquals("Demo Gateway", DataStorage.readStoredData().get(1).name);

		// Allowing gateways again brings the stored entry back into the list beside Office.
		setAllowGateways(activity, true);
		assertNotNull(item(activity, "Demo Gateway"));
		assertNotNull(item(activity, "Office"));
	}

	@Test
	public void resetClearsConnectionsAndSettings() {
		GoGlobalActivity activity = start();
		ConnectionsScreenTest.add(activity, false, "office.example", "Office", "");
		setAllowGateways(activity, true);
		SettingsDialog dialog = openSettings(activity);

		// Reset first asks for confirmation, and only the positive button of that alert carries it
		// out.
		clickText(dialog.getWindow().getDecorView(), "Reset");
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(0);

		assertNull(item(activity, "Office"));
		// The add entry must still be listed after the connections are cleared.
		assertNotNull(addItem(activity));
		assertTrue(DataStorage.readStoredData().isEmpty());
		// Reset must delete STARTUP_DATA in the files directory, and reading the settings
		// afterwards must give gateways not allowed.
		assertFalse(new File(activity.getFilesDir(), "STARTUP_DATA").exists());
		assertFalse(stored(activity).m_allowGatewayConnections);
	}

	@Test
	public void settingsShowTheStoredValuesEachTimeTheyOpen() {
		GoGlobalActivity activity = start();
		setAllowGateways(activity, true);
		SettingsDialog dialog = openSettings(activity);
		// These edits are cancelled, so the next dialog must show the applied value (checked) and
		// an empty auto-launch field.
		dialog.m_AllowGatewayConnections.setChecked(false);
		dialog.m_AutoLaunch.setText("Calc");
		clickText(dialog.getWindow().getDecorView(), "Cancel");

		dialog = openSettings(activity);
		assertTrue(dialog.m_AllowGatewayConnections.isChecked());
		assertEquals("", dialog.m_AutoLaunch.getText().toString());
		clickText(dialog.getWindow().getDecorView(), "Cancel");

		// Settings applied in the dialog opened from the menu must show when the dialog is next
		// opened from the footer.
		activity.onOptionsItemSelected(new RoboMenuItem());
		SettingsDialog menuDialog = (SettingsDialog) ShadowDialog.getLatestDialog();
		menuDialog.m_PinToolbar.setChecked(false);
		clickText(menuDialog.getWindow().getDecorView(), "Apply");
		assertFalse(openSettings(activity).m_PinToolbar.isChecked());
	}

	@Test
	public void resetFromTheMenuClosesItsDialogAndSettingsShowDefaults() {
		GoGlobalActivity activity = start();
		SettingsDialog dialog = openSettings(activity);
		dialog.m_AllowGatewayConnections.setChecked(true);
		dialog.m_AutoLaunch.setText("Calc");
		clickText(dialog.getWindow().getDecorView(), "Apply");

		// Reset is done from the menu's dialog, which must close. The next dialog must show
		// defaults, and applying them must store gateways off and an empty auto-launch.
		activity.onOptionsItemSelected(new RoboMenuItem());
		SettingsDialog menuDialog = (SettingsDialog) ShadowDialog.getLatestDialog();
		clickText(menuDialog.getWindow().getDecorView(), "Reset");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(0);
		assertFalse(menuDialog.isShowing());

		dialog = openSettings(activity);
		assertFalse(dialog.m_AllowGatewayConnections.isChecked());
		assertEquals("", dialog.m_AutoLaunch.getText().toString());
		clickText(dialog.getWindow().getDecorView(), "Apply");
		assertFalse(stored(activity).m_allowGatewayConnections);
		assertEquals("", stored(activity).m_autoLaunch);
	}

	@Test
	public void infoPanelOpensTheUserGuideAndShowsTheVersion() throws Exception {
		GoGlobalActivity activity = start();
		// The centre footer button shows the info panel as a popup window, reached through the
		// application's shadow.
		activity.m_ConnectionsView.footer.centerButton.performClick();
		InfoPanel panel = (InfoPanel) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(panel.isShowing());
		boolean version = false;
		// Any TextView whose text ends with " Version 1.0" passes; the text before it is not
		// checked.
		for (TextView text : find(panel.getContentView(), TextView.class)) {
			version |= text.getText().toString().endsWith(" Version 1.0");
		}
		assertTrue(version);

		panel.helpButton.performClick();
		// The help click must start a VIEW intent for a PDF through the app's file provider, with
		// read permission granted.
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/pdf", view.getType());
		assertEquals("com.velletix.goglobal.fileprovider", view.getData().getAuthority());
		assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		File guide = new File(activity.getFilesDir(), "help/" + activity.getString(R.string.app_name) + "_UserGuide.pdf");
		// ISO-8859-1 maps each byte to one char, so the file's first five bytes compare directly
		// with "%PDF-".
		assertTrue(new String(Files.readAllBytes(guide.toPath()), "ISO-8859-1").startsWith("%PDF-"));

		// With checkActivities(true), Robolectric throws when no activity resolves the intent, so
		// the second click must show the no_pdf alert instead.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		panel.helpButton.performClick();
		assertEquals(activity.getString(R.string.no_pdf), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void launchesReachTheAnalyticsStandIn() {
		GoGlobalActivity activity = start();
		// nothing listens on port 1, so the login fails after the launch was logged
		GatewayTest.connectGateway(activity, "ann", "", 1);

		// The launch must be logged with exactly this event text, host included, even though the
		// login then fails.
		assertTrue(FlurryAgent.getEvents().contains("Gateway launch {Host Name=127.0.0.1}"));
		// Waits until m_GatewayConnecter becomes null after the failed login before the test ends.
		waitFor("the failed login", () -> activity.m_GatewayConnecter == null);
	}
}
