package com.velletix.goglobal;

import static com.velletix.goglobal.AppTestSupport.*;
import static org.junit.Assert.*;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConnectionsScreenTest {

	@Test
	public void startShowsSplashThenConnectionsScreen() {
		GoGlobalActivity activity = launch(null).get();
		View content = ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(content instanceof SplashView);

		idle(GoGlobalActivity.SPLASH_TIMER);
		ConnectionsView screen = activity.m_ConnectionsView;
		assertSame(screen, ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
		assertEquals("Connections", screen.header.titleText.getText().toString());
		assertNotNull(addItem(activity));
		assertEquals(View.VISIBLE, screen.footer.centerButton.getVisibility());
		assertEquals(View.VISIBLE, screen.footer.rightButton.getVisibility());
		assertEquals(View.INVISIBLE, screen.footer.leftButton.getVisibility());
	}
}
