package com.brineto.dental;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.brineto.dental.server.PracticeServer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Does the host's part for the app under Robolectric, and no more: it runs the services that a
 * screen starts (binding them first, as the system would), opens the screens of this app that are
 * started, and hands a finished screen's result to the screen that asked for it. The practice
 * server stand-in runs on 127.0.0.1:8089, where the app's server_url points.
 */
public class Host {
	private static PracticeServer server;

	public final Application app = RuntimeEnvironment.getApplication();
	/** Every activity intent the screens sent, in order, whether or not this app has the class. */
	public final List<Intent> started = new ArrayList<Intent>();
	public final List<Screen> screens = new ArrayList<Screen>();
	private final Map<Class<?>, IntentService> services = new HashMap<Class<?>, IntentService>();

	public static class Screen {
		public final ActivityController<? extends Activity> controller;
		public final Activity activity;
		final Screen parent;
		final int requestCode;

		Screen(ActivityController<? extends Activity> controller, Screen parent, int requestCode) {
			this.controller = controller;
			this.activity = controller.get();
			this.parent = parent;
			this.requestCode = requestCode;
		}
	}

	public Host() {
		server().reset();
		for (Class<? extends IntentService> c : List.of(DataService.class, PaymentService.class, FeedbackService.class)) {
			IntentService service = Robolectric.buildService(c).create().get();
			services.put(c, service);
			Intent bind = new Intent(c.getName()).setClass(app, c);
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), service.onBind(bind));
		}
	}

	public static synchronized PracticeServer server() {
		if (server == null) {
			try {
				server = PracticeServer.start(PracticeServer.DEFAULT_PORT);
			} catch (java.io.IOException e) {
				throw new AssertionError(e);
			}
		}
		return server;
	}

	/** Stops the stand-in, as when the practice's server can't be reached; the next Host starts it again. */
	public static synchronized void stopServer() {
		server().stop();
		server = null;
	}

	/** Opens a screen as the launcher or another app would, then runs what it starts. */
	public <T extends Activity> T open(Class<T> screen, Intent intent) {
		intent.setClass(app, screen);
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
		screens.add(new Screen(controller, null, -1));
		settle();
		return controller.get();
	}

	/** The newest open screen of this class, or null. */
	public <T extends Activity> T find(Class<T> screen) {
		for (int i = screens.size() - 1; i >= 0; i--) {
			if (screen.isInstance(screens.get(i).activity)) {
				return screen.cast(screens.get(i).activity);
			}
		}
		return null;
	}

	/** The newest activity intent sent to a class of this name (simple name), or null. */
	public Intent sent(String simpleName) {
		for (int i = started.size() - 1; i >= 0; i--) {
			ComponentName c = started.get(i).getComponent();
			if (c != null && c.getClassName().endsWith("." + simpleName)) {
				return started.get(i);
			}
		}
		return null;
	}

	/** Runs started services, opens started screens and delivers results until nothing is left. */
	public void settle() {
		for (boolean busy = true; busy; ) {
			shadowOf(Looper.getMainLooper()).idle();
			busy = false;
			Intent serviceIntent;
			Intent last = null;
			while ((serviceIntent = shadowOf(app).getNextStartedService()) != null) {
				// Robolectric records a bindService as a start too; a bind with flags 0 starts
				// nothing, so the bind that follows its own startService is not run again.
				if (serviceIntent != last) {
					runService(serviceIntent);
				}
				last = serviceIntent;
				busy = true;
			}
			// Robolectric keeps one list of started activities for the whole app. Only the screen
			// on top acts, so what was started since the last step came from it.
			IntentForResult next;
			while (!screens.isEmpty()
					&& (next = shadowOf(top().activity).getNextStartedActivityForResult()) != null) {
				started.add(next.intent);
				Class<? extends Activity> c = appClass(next.intent);
				if (c != null) {
					Screen parent = top();
					screens.add(new Screen(Robolectric.buildActivity(c, next.intent).setup(), parent, next.requestCode));
				}
				busy = true;
			}
			for (Screen s : new ArrayList<Screen>(screens)) {
				if (s.activity.isFinishing()) {
					screens.remove(s);
					if (s.parent != null && s.requestCode >= 0 && screens.contains(s.parent)) {
						shadowOf(s.parent.activity).callOnActivityResult(s.requestCode,
								shadowOf(s.activity).getResultCode(), shadowOf(s.activity).getResultIntent());
					}
					s.controller.pause().stop().destroy();
					busy = true;
				}
			}
		}
	}

	/** Runs one started service intent as the system would: on the service's worker, here inline. */
	public void runService(Intent intent) {
		try {
			Class<?> c = Class.forName(intent.getComponent().getClassName());
			IntentService service = services.get(c);
			if (service == null) {
				service = (IntentService) Robolectric.buildService(c.asSubclass(IntentService.class)).create().get();
			}
			c.getDeclaredMethod("onHandleIntent", Intent.class).invoke(service, intent);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private Screen top() {
		return screens.get(screens.size() - 1);
	}

	/** The texts a person sees on the screen, in layout order. */
	public static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		if (view.getVisibility() != View.VISIBLE) {
			return texts;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return texts;
	}

	/** The TextView (or Button) showing exactly this text, or null. */
	public static TextView find(View view, String text) {
		if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
			return (TextView) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			TextView found = find(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	private Class<? extends Activity> appClass(Intent intent) {
		if (intent.getComponent() == null) {
			return null;
		}
		try {
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			return null;
		}
	}
}
