package com.velletix.goglobal;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Starts the app the way the launcher does and finds its views. */
final class AppTestSupport {
	private AppTestSupport() {
	}

	static ActivityController<GoGlobalActivity> launch(Intent intent) {
		if (intent == null) {
			intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		}
		ActivityController<GoGlobalActivity> controller = Robolectric.buildActivity(GoGlobalActivity.class, intent).setup();
		return controller;
	}

	/** Launches and lets the splash timer pass. */
	static GoGlobalActivity start() {
		GoGlobalActivity activity = launch(null).get();
		idle(GoGlobalActivity.SPLASH_TIMER);
		return activity;
	}

	static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Runs the main looper while other threads (the engine, AsyncTasks) work, until the condition holds. */
	static void waitFor(String what, java.util.function.BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			idle(50);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	static <T extends View> List<T> find(View root, Class<T> type) {
		List<T> found = new ArrayList<T>();
		if (type.isInstance(root)) {
			found.add(type.cast(root));
		}
		if (root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) root;
			for (int i = 0; i < group.getChildCount(); i++) {
				found.addAll(find(group.getChildAt(i), type));
			}
		}
		return found;
	}

	/** Taps the first view under root whose text is exactly that (or the container that takes its taps). */
	static void clickText(View root, String text) {
		for (android.widget.TextView view : find(root, android.widget.TextView.class)) {
			if (view.getText().toString().equals(text)) {
				View target = view;
				while (!target.hasOnClickListeners() && target != root && target.getParent() instanceof View) {
					target = (View) target.getParent();
				}
				target.performClick();
				return;
			}
		}
		throw new AssertionError("no view reads " + text);
	}

	/** The grid cell of the entry with that name; null when there is none. */
	static ConnectionItem item(GoGlobalActivity activity, String name) {
		for (ConnectionItem item : find(activity.m_ConnectionsView, ConnectionItem.class)) {
			if (item.data.name.equals(name) && !item.data.isAddButton()) {
				return item;
			}
		}
		return null;
	}

	static ConnectionItem addItem(GoGlobalActivity activity) {
		for (ConnectionItem item : find(activity.m_ConnectionsView, ConnectionItem.class)) {
			if (item.data.isAddButton()) {
				return item;
			}
		}
		return null;
	}
}
