/*
 * Exercises the settings page of a manageable Oscar contact end to end. Each test logs in, opens
 * the contact, swipes the ViewPager to its settings page and clicks an entry of the settings list;
 * most entries show their sub-screen in a shared holder view. Changes are checked by reopening the
 * sub-screen once serverCaughtUp has waited for a socket round trip, then reading back what the
 * server returned. Drag and drop on the apps screen uses DragEvents built by reflection, dialogs
 * are found through ShadowDialog, and the add-Oscar test runs from the options menu under the
 * second seeded user.
 */
package com.jaltabex.oscarjunior;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.DragEvent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

import com.koushikdutta.ion.Ion;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Managing an Oscar from the settings page of a manageable contact (Anna owns o1, online, and o2,
 * offline), the audiobooks panel, and adding an Oscar from the options menu.
 */
public class OscarSettingsTest extends AppTestBase {

	/**
	 * Row positions of the settings list. open waits for a sub-screen only below LOCATION:
	 * location answers with a dialog or a toast, and reset with a toast.
	 */
	static final int BASIC = 0, APPS = 1, BOOKS = 2, TASKS = 3, CONTACTS = 4, LOCATION = 5, RESET = 6;
	/**
	 * The activity under test, set by login in each test and read by every helper.
	 */
	MainActivity a;

	// ---- reaching the screens ------------------------------------------------------------

	/** Clicks the contact's row in the contacts list and swipes to its settings page. */
	void page(String id) throws Exception {
		ListView contacts = (ListView) a.findViewById(R.id.contacts_list);
		// After a login the list may not hold the contact yet, so the test waits for its row,
		// found by tag, before opening it.
		waitUntil("contact " + id, () -> row(contacts, id) >= 0);
		openContact(a, id);
		((ViewPager) a.findViewById(R.id.viewpager)).setCurrentItem(3);
		// Item 3 of the ViewPager is the settings page. Its fragment gets a view asynchronously,
		// so the page counts as open only once settingsList finds one.
		waitUntil("settings page of " + id, () -> settingsList(id) != null);
	}

	ListView settingsList(String id) {
		// One settings fragment may live for each contact visited. The key.contact.id argument
		// picks this contact's fragment, and fragments without a view are skipped; null means none
		// is ready.
		for (Fragment f : a.getSupportFragmentManager().getFragments())
			if (f instanceof TabletAllSettingsFragment && f.getView() != null
					&& id.equals(f.getArguments().getString("key.contact.id")))
				return (ListView) f.getView().findViewById(R.id.settings_list);
		return null;
	}

	/** Logs in as Anna and opens the settings page of her Oscar. */
	void annaPage(String id) throws Exception {
		a = login(ANNA, ANNA_PASSWORD);
		page(id);
	}

	/** Clicks an entry of the settings list; returns the holder of the sub-screen. */
	ViewGroup open(String id, int item) throws Exception {
		ListView l = settingsList(id);
		// The row view is built through the adapter just to pass to performItemClick, and position
		// and id are both the item index.
		l.performItemClick(l.getAdapter().getView(item, null, l), item, item);
		ViewGroup holder = (ViewGroup) a.findViewById(R.id.subfragment_holder);
		// Location and reset put nothing in the holder, so waiting there would only time out.
		if (item < LOCATION) waitUntil("sub-screen " + item, () -> holder.getChildCount() > 0);
		return holder;
	}

	/** The sub-screen's back button, then the same entry again. */
	ViewGroup reopen(ViewGroup holder, String id, int item) throws Exception {
		holder.findViewById(R.id.settings_back).performClick();
		// Back empties the holder. serverCaughtUp then makes sure the saves sent before are
		// applied, so the reopened screen loads the new state.
		waitUntil("sub-screen closed", () -> holder.getChildCount() == 0);
		serverCaughtUp();
		return open(id, item);
	}

	static int row(ListView list, String tag) {
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (tag.equals(list.getAdapter().getView(i, null, list).getTag())) return i;
		return -1;
	}

	static View rowView(ListView list, int i) {
		// A fresh view for position i, whether or not that row is on screen.
		return list.getAdapter().getView(i, null, list);
	}

	/** The texts of a list's rows (the given TextView of each row), header rows left out. */
	static List<String> texts(ListView list, int textId) {
		List<String> out = new ArrayList<>();
		ListAdapter ad = list.getAdapter();
		// Starting after the header rows keeps the add form, the header of the app dialog's tasks
		// list, out of the result.
		for (int i = list.getHeaderViewsCount(); i < ad.getCount(); i++)
			out.add(((TextView) ad.getView(i, null, list).findViewById(textId)).getText().toString());
		return out;
	}

	static List<String> texts(ViewGroup g) {
		List<String> out = new ArrayList<>();
		// Every child must be a TextView, as in the book lists; any other child makes the cast
		// throw.
		for (int i = 0; i < g.getChildCount(); i++) out.add(((TextView) g.getChildAt(i)).getText().toString());
		return out;
	}

	static void toast(String text) throws Exception {
		waitUntil("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	static AlertDialog dialog() {
		// The last dialog shown, or null before any.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** The button's click reaches the listener through a message on the main looper. */
	static void press(Dialog d, int button) {
		((AlertDialog) d).getButton(button).performClick();
		// Idling the main looper delivers the click's queued message, so the listener has run when
		// press returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Socket messages keep their order: once get:opentok is answered, the earlier ones are done. */
	void serverCaughtUp() throws Exception {
		// Idling first runs queued main-thread work, which may emit messages of its own, so those
		// go out ahead of the marker request.
		shadowOf(Looper.getMainLooper()).idle();
		AtomicBoolean answered = new AtomicBoolean();
		LocalBroadcastManager.getInstance(a).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent i) {
				answered.set(true);
			}
		}, new IntentFilter(SocketConnectionService.INTENT_GET_OPENTOK));
		// The OpenTok key request serves only as a marker: socket answers keep their order, so its
		// answer means every earlier emit was handled.
		SocketConnectionService.getOpenTokApiKey();
		waitUntil("the server", answered::get);
	}

	// ---- drag and drop -------------------------------------------------------------------

	/** DragEvent.obtain is hidden: the longest form, filled by parameter type. */
	static DragEvent drag(int action, Object localState, boolean result) throws Exception {
		Method obtain = null;
		for (Method m : DragEvent.class.getMethods())
			if (m.getName().equals("obtain") && (obtain == null || m.getParameterCount() > obtain.getParameterCount()))
				obtain = m;
		Class<?>[] t = obtain.getParameterTypes();
		Object[] v = new Object[t.length];
		boolean action1 = true;
		for (int i = 0; i < t.length; i++) {
			// The first int parameter takes the action and later ints take 0. Floats get 0,
			// booleans the result and Object slots the local state. Any other reference type, such
			// as the clip data or its description, stays null.
			if (t[i] == int.class) { v[i] = action1 ? action : 0; action1 = false; }
			else if (t[i] == float.class) v[i] = 0f;
			else if (t[i] == boolean.class) v[i] = result;
			else if (t[i] == Object.class) v[i] = localState;
		}
		// A null receiver works because obtain is static.
		return (DragEvent) obtain.invoke(null, v);
	}

	/** A drag of the icon that ends on the target: started, dropped, ended. */
	static void drop(View icon, ViewGroup target) throws Exception {
		// The started event lets the target's listener accept the drag. The drop's return value
		// goes into the ended event as its result, as the framework reports it.
		target.dispatchDragEvent(drag(DragEvent.ACTION_DRAG_STARTED, icon, false));
		boolean taken = target.dispatchDragEvent(drag(DragEvent.ACTION_DROP, icon, false));
		target.dispatchDragEvent(drag(DragEvent.ACTION_DRAG_ENDED, icon, taken));
	}

	/**
	 * The four slots in screen order, which is the order apps reports.
	 */
	static final int[] SLOTS = { R.id.app_slot_1, R.id.app_slot_2, R.id.app_slot_3, R.id.app_slot_4 };

	/** What the apps screen shows: the four slots, then the unused strip. */
	static List<String> apps(ViewGroup s) {
		List<String> out = new ArrayList<>();
		for (int id : SLOTS) {
			ViewGroup slot = (ViewGroup) s.findViewById(id);
			// An empty slot reads as none. In a filled slot, the tag of its first child names the
			// app.
			out.add(slot.getChildCount() == 0 ? "none" : (String) slot.getChildAt(0).getTag());
		}
		ViewGroup unused = (ViewGroup) s.findViewById(R.id.apps_unused);
		for (int i = 0; i < unused.getChildCount(); i++) out.add((String) unused.getChildAt(i).getTag());
		return out;
	}

	static ViewGroup appsLoaded(ViewGroup s) throws Exception {
		// The body scroller turns visible once the layout has come from the server; reading the
		// slots earlier would show nothing.
		waitUntil("apps", () -> s.findViewById(R.id.settings_apps_body_scroller).getVisibility() == View.VISIBLE);
		return s;
	}

	/** Drops the app's icon back onto its own slot, which opens its settings dialog. */
	static AlertDialog appDialog(ViewGroup s, int slotId) throws Exception {
		ViewGroup slot = (ViewGroup) s.findViewById(slotId);
		// Dropping an icon onto its own slot opens the app's dialog without moving it, as the
		// unchanged layouts read after it show.
		drop(slot.getChildAt(0), slot);
		return loadedDialog();
	}

	static AlertDialog loadedDialog() throws Exception {
		// Waiting for the dialog's body, not only the dialog, makes sure the stored prefs are in
		// before any box or field is read.
		waitUntil("dialog prefs", () -> dialog() != null && dialog().isShowing()
				&& dialog().findViewById(R.id.app_settings_body).getVisibility() == View.VISIBLE);
		return dialog();
	}

	static List<String> checked(Dialog d) {
		List<String> out = new ArrayList<>();
		// Checked boxes of the checkboxes_cz group, then of the checkboxes_us group, each in child
		// order, given by their tags.
		for (int id : new int[] { R.id.checkboxes_cz, R.id.checkboxes_us }) {
			ViewGroup g = (ViewGroup) d.findViewById(id);
			for (int i = 0; i < g.getChildCount(); i++)
				if (((CheckBox) g.getChildAt(i)).isChecked()) out.add((String) g.getChildAt(i).getTag());
		}
		return out;
	}

	static CheckBox box(Dialog d, String tag) {
		// Searches the whole dialog window by tag, so a box is found in either group.
		return (CheckBox) d.getWindow().getDecorView().findViewWithTag(tag);
	}

	// ---- the jobs ------------------------------------------------------------------------

	static class Basic {
		/**
		 * A snapshot of the basic screen's controls, taken in the constructor. toString joins them
		 * so one assertion covers them all.
		 */
		final int voice, volume, brightness, timeout, icons, template;
		final boolean animate;
		final String locale, pwd;

		Basic(ViewGroup s) {
			voice = ((SeekBar) s.findViewById(R.id.seekbar_voice)).getProgress();
			volume = ((SeekBar) s.findViewById(R.id.seekbar_notifications)).getProgress();
			brightness = ((SeekBar) s.findViewById(R.id.seekbar_brightness)).getProgress();
			timeout = ((SeekBar) s.findViewById(R.id.seekbar_screen_timeout)).getProgress();
			locale = ((Spinner) s.findViewById(R.id.spinner_language)).getSelectedItem().toString();
			// The chosen icon count shows as a fully opaque image: the 4-icon image at alpha 255
			// gives 4, anything else gives 9.
			icons = ((ImageView) s.findViewById(R.id.icons_4)).getImageAlpha() == 255 ? 4 : 9;
			animate = ((CheckBox) s.findViewById(R.id.icons_animate)).isChecked();
			int t = -1;
			int[] ids = { R.id.template_0, R.id.template_1, R.id.template_2, R.id.template_3 };
			// The template whose image is fully opaque, or -1 if none is; if several were, the
			// last one wins.
			for (int i = 0; i < 4; i++) if (((ImageView) s.findViewById(ids[i])).getImageAlpha() == 255) t = i;
			template = t;
			pwd = ((EditText) s.findViewById(R.id.unlock_password)).getText().toString();
		}

		@Override
		public String toString() {
			return voice + " " + volume + " " + brightness + " " + timeout + " " + locale + " " + icons + " " + animate + " " + template + " " + pwd;
		}
	}

	@Test
	public void basicSettingsLoadAndAreStored() throws Exception {
		annaPage("o1");
		ViewGroup s = open("o1", BASIC);
		// The stored password turning up as 1234 shows the server's settings have arrived.
		waitUntil("stored settings", () -> new Basic(s).pwd.equals("1234"));
		// Reads as voice 6, notifications 4, brightness 7, timeout 2, the language, 4 icons,
		// animation on, template 1 and password 1234.
		assertEquals("6 4 7 2 Česky 4 true 1 1234", new Basic(s).toString());

		// Moving bars with the keys, choosing a language, 9 icons, no animation and template 3.
		SeekBar voice = (SeekBar) s.findViewById(R.id.seekbar_voice);
		// One key press moves a bar one step: voice goes from 6 to 7 and timeout from 2 to 1, as
		// the reloaded snapshot confirms.
		voice.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		SeekBar timeout = (SeekBar) s.findViewById(R.id.seekbar_screen_timeout);
		timeout.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
		((Spinner) s.findViewById(R.id.spinner_language)).setSelection(1);
		s.findViewById(R.id.icons_9).performClick();
		s.findViewById(R.id.icons_animate).performClick();
		s.findViewById(R.id.template_3).performClick();

		// A short unlock password is refused and not sent; a long one is.
		EditText pwd = (EditText) s.findViewById(R.id.unlock_password);
		pwd.setText("12");
		s.findViewById(R.id.unlock_password_button).performClick();
		// A two-character password only gets an error; after the reopen the stored one is still
		// 1234.
		assertEquals(a.getString(R.string.too_short), String.valueOf(pwd.getError()));
		ViewGroup s2 = reopen(s, "o1", BASIC);
		waitUntil("reloaded settings", () -> new Basic(s2).voice == 7);
		// None of the bar, language, icon or template changes had a save button pressed, yet all
		// come back stored.
		assertEquals("7 4 7 1 Deutsch 9 false 3 1234", new Basic(s2).toString());

		EditText pwd2 = (EditText) s2.findViewById(R.id.unlock_password);
		pwd2.setText("98765");
		s2.findViewById(R.id.unlock_password_button).performClick();
		toast(a.getString(R.string.password_changed));
		ViewGroup s3 = reopen(s2, "o1", BASIC);
		waitUntil("new password", () -> new Basic(s3).pwd.equals("98765"));
	}

	@Test
	public void appsFillFromTheServerAndADropStoresTheLayout() throws Exception {
		annaPage("o1");
		ViewGroup s = appsLoaded(open("o1", APPS));
		// Slots one to four hold news, weather, nothing and tv; tasks is the only unused app.
		assertEquals(Arrays.asList("news", "weather", "none", "tv", "tasks"), apps(s));

		// Tasks from the unused strip into the empty third slot: its settings dialog opens.
		drop(s.findViewById(R.id.apps_unused).findViewWithTag("tasks"), (ViewGroup) s.findViewById(R.id.app_slot_3));
		// Tasks has left the strip for slot 3, so only the four slot entries remain.
		assertEquals(Arrays.asList("news", "weather", "tasks", "tv"), apps(s));
		AlertDialog d = loadedDialog();
		ListView tasks = (ListView) d.findViewById(R.id.tasks_list);
		assertEquals(Arrays.asList("Take the blood pressure pills"), texts(tasks, R.id.description));
		// Position 0 is the header holding the add form, which texts leaves out.
		View form = tasks.getAdapter().getView(0, null, tasks); // the list's header
		form.findViewById(R.id.task_add_button).performClick();
		// Add with an empty description only sets an error.
		assertNotNull(((EditText) form.findViewById(R.id.task_description)).getError());
		((EditText) form.findViewById(R.id.task_description)).setText("Walk the dog");
		form.findViewById(R.id.task_add_button).performClick();
		// Positive saves the dialog. Reopened, it lists the new task first.
		press(d, DialogInterface.BUTTON_POSITIVE);

		s = appsLoaded(reopen(s, "o1", APPS));
		assertEquals(Arrays.asList("news", "weather", "tasks", "tv"), apps(s));
		tasks = (ListView) appDialog(s, R.id.app_slot_3).findViewById(R.id.tasks_list);
		assertEquals(Arrays.asList("Walk the dog", "Take the blood pressure pills"), texts(tasks, R.id.description));
		// Negative closes without saving.
		press(dialog(), DialogInterface.BUTTON_NEGATIVE);

		// Back to the strip.
		drop(((ViewGroup) s.findViewById(R.id.app_slot_3)).getChildAt(0), (ViewGroup) s.findViewById(R.id.apps_unused));
		s = appsLoaded(reopen(s, "o1", APPS));
		assertEquals(Arrays.asList("news", "weather", "none", "tv", "tasks"), apps(s));
	}

	@Test
	public void newsTvAndWeatherDialogsLoadAndSaveTheirPrefs() throws Exception {
		annaPage("o1");
		ViewGroup s = appsLoaded(open("o1", APPS));

		AlertDialog news = appDialog(s, R.id.app_slot_1);
		assertEquals(Arrays.asList("idnes.cz", "cnn.com"), checked(news));
		EditText articles = (EditText) news.findViewById(R.id.articles_number);
		assertEquals("10", articles.getText().toString());
		box(news, "lidovky.cz").performClick();
		// At most three boxes stay checked. With three ticked, the fourth click is refused;
		// unticking one makes room for the next.
		box(news, "nytimes.com").performClick(); // a fourth is refused
		box(news, "idnes.cz").performClick();
		box(news, "foxnews.com").performClick();
		assertEquals(Arrays.asList("lidovky.cz", "cnn.com", "foxnews.com"), checked(news));
		articles.setText("35");
		// The article count is clamped: typing 35 leaves 20 in the field.
		assertEquals("20", articles.getText().toString());
		press(news, DialogInterface.BUTTON_POSITIVE);

		AlertDialog tv = appDialog(s, R.id.app_slot_4);
		assertEquals(Arrays.asList("1", "3"), checked(tv));
		box(tv, "2").performClick();
		box(tv, "4").performClick(); // a fourth is refused
		box(tv, "1").performClick();
		box(tv, "101").performClick();
		assertEquals(Arrays.asList("2", "3", "101"), checked(tv));
		press(tv, DialogInterface.BUTTON_POSITIVE);

		AlertDialog weather = appDialog(s, R.id.app_slot_2);
		EditText city = (EditText) weather.findViewById(R.id.city_input);
		assertEquals("Prague", city.getText().toString());
		city.setText("Ostrava");
		press(weather, DialogInterface.BUTTON_POSITIVE);

		// Waits until all three saves are applied before the dialogs are opened again.
		serverCaughtUp();
		news = appDialog(s, R.id.app_slot_1);
		assertEquals(Arrays.asList("lidovky.cz", "cnn.com", "foxnews.com"), checked(news));
		assertEquals("20", ((EditText) news.findViewById(R.id.articles_number)).getText().toString());
		press(news, DialogInterface.BUTTON_NEGATIVE);
		tv = appDialog(s, R.id.app_slot_4);
		assertEquals(Arrays.asList("2", "3", "101"), checked(tv));
		press(tv, DialogInterface.BUTTON_NEGATIVE);
		weather = appDialog(s, R.id.app_slot_2);
		assertEquals("Ostrava", ((EditText) weather.findViewById(R.id.city_input)).getText().toString());

		// On a slow network, Save before the stored city has arrived sends nothing.
		press(weather, DialogInterface.BUTTON_NEGATIVE);
		CountDownLatch slow = new CountDownLatch(1);
		// The posted task blocks Ion's network thread on the latch, so the dialog opens before the
		// stored city can arrive.
		Ion.getDefault(a).getServer().post(() -> { try { slow.await(); } catch (InterruptedException e) { } });
		ViewGroup slot = (ViewGroup) s.findViewById(R.id.app_slot_2);
		drop(slot.getChildAt(0), slot);
		shadowOf(Looper.getMainLooper()).idle();
		// A Save with the city not yet loaded must leave the stored city alone; the last reopen
		// still reads the earlier one.
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		slow.countDown();
		serverCaughtUp();
		weather = appDialog(s, R.id.app_slot_2);
		assertEquals("Ostrava", ((EditText) weather.findViewById(R.id.city_input)).getText().toString());
	}

	@Test
	public void appDialogsOfAnOscarWithNothingSavedOpenEmptyAndSave() throws Exception {
		// Opening three unused apps into empty slots shows each dialog with nothing saved.
		annaPage("o2"); // no news feeds, TV channels or weather city saved
		ViewGroup s = appsLoaded(open("o2", APPS)), unused = (ViewGroup) s.findViewById(R.id.apps_unused);
		drop(unused.findViewWithTag("news"), (ViewGroup) s.findViewById(R.id.app_slot_2));
		AlertDialog news = loadedDialog();
		// No box is checked when nothing is stored.
		assertEquals(Arrays.asList(), checked(news));
		box(news, "ihned.cz").performClick();
		press(news, DialogInterface.BUTTON_POSITIVE);
		drop(unused.findViewWithTag("tv"), (ViewGroup) s.findViewById(R.id.app_slot_3));
		AlertDialog tv = loadedDialog();
		assertEquals(Arrays.asList(), checked(tv));
		box(tv, "4").performClick();
		press(tv, DialogInterface.BUTTON_POSITIVE);
		drop(unused.findViewWithTag("weather"), (ViewGroup) s.findViewById(R.id.app_slot_4));
		EditText city = (EditText) loadedDialog().findViewById(R.id.city_input);
		// With no city stored, the field opens empty.
		assertEquals("", city.getText().toString());
		city.setText("Brno");
		press(dialog(), DialogInterface.BUTTON_POSITIVE);

		serverCaughtUp();
		// Each reopened dialog shows only what was saved into it.
		assertEquals(Arrays.asList("ihned.cz"), checked(appDialog(s, R.id.app_slot_2)));
		press(dialog(), DialogInterface.BUTTON_NEGATIVE);
		assertEquals(Arrays.asList("4"), checked(appDialog(s, R.id.app_slot_3)));
		press(dialog(), DialogInterface.BUTTON_NEGATIVE);
		assertEquals("Brno", ((EditText) appDialog(s, R.id.app_slot_4).findViewById(R.id.city_input)).getText().toString());
	}

	@Test
	public void booksAreSentAndListedOnlyForAnOnlineOscar() throws Exception {
		annaPage("o1");
		ViewGroup s = open("o1", BOOKS);
		// The first Oscar is online: the demo book is sent and the list shows three books. The
		// second is offline, and both buttons answer only with toasts.
		s.findViewById(R.id.send_demo_book_button).performClick();
		toast("Book was sent to Oscar, it will appear in few moments");
		s.findViewById(R.id.retrieve_books_button).performClick();
		LinearLayout list = (LinearLayout) s.findViewById(R.id.book_list_results);
		waitUntil("books", () -> list.getVisibility() == View.VISIBLE);
		assertEquals(Arrays.asList("Around the World in Eighty Days (Jules Verne)",
				"Three Men in a Boat (Jerome K. Jerome)", "Holmes (Demo)"), texts(list));

		// Leaving the app and coming back keeps the screen's header.
		Instrumentation in = new Instrumentation();
		// Running pause through resume by hand stands in for leaving the app and coming back.
		in.callActivityOnPause(a);
		in.callActivityOnStop(a);
		in.callActivityOnRestart(a);
		in.callActivityOnStart(a);
		in.callActivityOnResume(a);
		assertEquals(View.VISIBLE, s.getVisibility());

		s.findViewById(R.id.settings_back).performClick();
		page("o2");
		s = open("o2", BOOKS);
		s.findViewById(R.id.send_demo_book_button).performClick();
		toast("Book was not sent, Oscar is offline");
		s.findViewById(R.id.retrieve_books_button).performClick();
		toast("Cannot retrieve book list, Oscar is offline");
	}

	@Test
	public void audiobooksPanelSendsTheDemoAndListsAudiobooks() throws Exception {
		a = login(ANNA, ANNA_PASSWORD);
		// Nothing in the app opens the panel: a caller puts it into the sub-screen holder.
		ViewGroup holder = (ViewGroup) a.findViewById(R.id.subfragment_holder);
		// The holder is made visible by hand and the panel added through the platform fragment
		// manager, since no menu entry opens it.
		holder.setVisibility(View.VISIBLE);
		a.getFragmentManager().beginTransaction()
				.add(R.id.subfragment_holder, AudiobooksSettingsFragment.newInstance("o1")).commit();
		waitUntil("audiobooks panel", () -> holder.findViewById(R.id.send_demo_audiobook_button) != null);

		holder.findViewById(R.id.send_demo_audiobook_button).performClick();
		toast("Book was sent to Oscar, it will appear in few moments");
		holder.findViewById(R.id.retrieve_audiobooks_button).performClick();
		LinearLayout list = (LinearLayout) holder.findViewById(R.id.audiobook_list_results);
		waitUntil("audiobooks", () -> list.getVisibility() == View.VISIBLE);
		assertEquals(Arrays.asList("The Tortoise and the Hare (Aesop)", "Aesop Fox (Demo)"), texts(list));
	}

	@Test
	public void tasksAreAddedEditedAndDeleted() throws Exception {
		annaPage("o1");
		AtomicBoolean keyed = new AtomicBoolean();
		// addedTasks is broadcast once the server returns a new task's key. The flag lets the test
		// wait for it before editing.
		LocalBroadcastManager.getInstance(a).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent i) {
				keyed.set(true);
			}
		}, new IntentFilter("addedTasks"));
		ViewGroup s = open("o1", TASKS);
		ListView list = (ListView) s.findViewById(R.id.tasks_list);
		// The first Oscar has two tasks stored.
		waitUntil("tasks", () -> list.getAdapter().getCount() == 2);
		assertEquals(Arrays.asList("Doctor appointment", "Call Anna"), texts(list, R.id.description));

		EditText desc = (EditText) s.findViewById(R.id.task_description);
		s.findViewById(R.id.task_add_button).performClick();
		// Add with an empty description gives an error and adds no row.
		assertEquals(a.getString(R.string.task_desc_empty), String.valueOf(desc.getError()));
		assertEquals(2, list.getAdapter().getCount());

		// A weekly task in 2031; the server answers with its key, so editing it edits it there.
		((Spinner) s.findViewById(R.id.repeat_spinner)).setSelection(2);
		addTask(s, 15, "Buy bread");
		assertEquals(Arrays.asList("Doctor appointment", "Call Anna", "Buy bread"), texts(list, R.id.description));
		waitUntil("the task's key", keyed::get);
		// Editing loads the row's text into the form's description field.
		rowView(list, 2).findViewById(R.id.edit_task).performClick();
		assertEquals("Buy bread", desc.getText().toString());
		desc.setText("Buy bread and milk");
		s.findViewById(R.id.task_save_button).performClick();

		rowView(list, 0).findViewById(R.id.remove_task).performClick();
		// Removal asks first. After confirming, the first task is gone and the edited text shows
		// in its row.
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(Arrays.asList("Call Anna", "Buy bread and milk"), texts(list, R.id.description));

		ViewGroup s2 = reopen(s, "o1", TASKS);
		ListView list2 = (ListView) s2.findViewById(R.id.tasks_list);
		waitUntil("reloaded tasks", () -> list2.getAdapter().getCount() > 0);
		assertEquals(Arrays.asList("Call Anna", "Buy bread and milk"), texts(list2, R.id.description));
		Spinner repeat = (Spinner) s2.findViewById(R.id.repeat_spinner);
		rowView(list2, 0).findViewById(R.id.edit_task).performClick();
		// Editing a row loads its repeat choice into the spinner: 1 for the seeded task, 2 for the
		// weekly one.
		assertEquals(1, repeat.getSelectedItemPosition());
		rowView(list2, 1).findViewById(R.id.edit_task).performClick();
		assertEquals(2, ((Spinner) s2.findViewById(R.id.repeat_spinner)).getSelectedItemPosition());
	}

	/** On the tasks screen: a day of January 2031, the description, Add; no server reply is handled meanwhile. */
	static void addTask(ViewGroup s, int day, String description) {
		s.findViewById(R.id.task_date_button).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Months count from 0, so 0 is January.
		picker.updateDate(2031, 0, day);
		// The positive click is called directly so the date listener runs, then the picker is
		// closed as a real press would close it.
		picker.onClick(picker, DialogInterface.BUTTON_POSITIVE);
		picker.dismiss();
		((EditText) s.findViewById(R.id.task_description)).setText(description);
		s.findViewById(R.id.task_add_button).performClick();
	}

	@Test
	public void aSaveRefusedForAnEmptyDescriptionLeavesNoEditPending() throws Exception {
		annaPage("o2");
		ViewGroup s = open("o2", TASKS);
		ListView list = (ListView) s.findViewById(R.id.tasks_list);
		waitUntil("tasks", () -> list.getAdapter().getCount() == 1);
		addTask(s, 15, "Feed the cat");
		// Waits until the new task's key is back before editing it.
		serverCaughtUp(); // its key is back
		rowView(list, 1).findViewById(R.id.edit_task).performClick();
		EditText desc = (EditText) s.findViewById(R.id.task_description);
		desc.setText("");
		// A Save refused for the empty description must end the edit. Otherwise the next Add would
		// replace the edited task instead of adding one.
		s.findViewById(R.id.task_save_button).performClick();
		assertEquals(a.getString(R.string.task_desc_empty), String.valueOf(desc.getError()));
		addTask(s, 16, "Water the plants");
		List<String> all = Arrays.asList("Water the flowers", "Feed the cat", "Water the plants");
		// The seeded task and both added ones, so the last Add made a new row.
		assertEquals(all, texts(list, R.id.description));

		ListView list2 = (ListView) reopen(s, "o2", TASKS).findViewById(R.id.tasks_list);
		waitUntil("reloaded tasks", () -> list2.getAdapter().getCount() > 0);
		assertEquals(all, texts(list2, R.id.description));
	}

	@Test
	public void tasksChangedBeforeTheServerAnswersKeepTheirOwnKeys() throws Exception {
		annaPage("o2");
		ViewGroup s = open("o2", TASKS);
		ListView list = (ListView) s.findViewById(R.id.tasks_list);
		waitUntil("tasks", () -> list.getAdapter().getCount() > 0);
		// n is the count before adding. The task dated the 21st is added first, and the one dated
		// the 20th sorts above it, so row n+1 is the first one.
		int n = list.getAdapter().getCount();
		List<String> before = texts(list, R.id.description), all = new ArrayList<>(before);
		// Before any key is back: the second task sorts above the first, and the first is saved
		// unchanged, which sends no second add.
		addTask(s, 21, "Pay the rent");
		addTask(s, 20, "Walk the dog");
		rowView(list, n + 1).findViewById(R.id.edit_task).performClick();
		// Saving that first task unchanged before any key is back must send no second add.
		s.findViewById(R.id.task_save_button).performClick();
		serverCaughtUp();
		// The screen's view built again still lists them; the first one's key edits it.
		Fragment f = a.getSupportFragmentManager().findFragmentByTag("settingsTasks");
		// Detaching and attaching rebuilds the fragment's view, and each commit needs the main
		// looper idled to run.
		a.getSupportFragmentManager().beginTransaction().detach(f).commit();
		shadowOf(Looper.getMainLooper()).idle();
		a.getSupportFragmentManager().beginTransaction().attach(f).commit();
		shadowOf(Looper.getMainLooper()).idle();
		ListView list1 = (ListView) s.findViewById(R.id.tasks_list);
		all.addAll(Arrays.asList("Walk the dog", "Pay the rent"));
		// The rebuilt view still lists both tasks sorted by date.
		assertEquals(all, texts(list1, R.id.description));
		rowView(list1, n + 1).findViewById(R.id.edit_task).performClick();
		((EditText) s.findViewById(R.id.task_description)).setText("Pay the rent early");
		// After the rebuild, editing the first task must still reach its own server entry through
		// its key.
		s.findViewById(R.id.task_save_button).performClick();

		ListView list2 = (ListView) reopen(s, "o2", TASKS).findViewById(R.id.tasks_list);
		waitUntil("reloaded tasks", () -> list2.getAdapter().getCount() > 0);
		all = new ArrayList<>(before); // in the order the server got them
		all.addAll(Arrays.asList("Pay the rent early", "Walk the dog"));
		// The server lists tasks in the order it received them, so the edited first task comes
		// before the second.
		assertEquals(all, texts(list2, R.id.description));
		// A row above the edited task goes before its Save; then it goes too, for the other tests.
		rowView(list2, n + 1).findViewById(R.id.edit_task).performClick();
		rowView(list2, n).findViewById(R.id.remove_task).performClick();
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		((EditText) s.findViewById(R.id.task_description)).setText("Walk the dogs");
		s.findViewById(R.id.task_save_button).performClick();
		assertEquals("Walk the dogs", texts(list2, R.id.description).get(n));
		// Removes the task too, so other tests find the seeded tasks only.
		rowView(list2, n).findViewById(R.id.remove_task).performClick();
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		serverCaughtUp();
	}

	@Test
	public void theTasksDialogEditsTheChosenTaskAndSavesOnlyLoadedTasks() throws Exception {
		annaPage("o2");
		ViewGroup s = appsLoaded(open("o2", APPS));
		ViewGroup slot = (ViewGroup) s.findViewById(R.id.app_slot_1);
		// Stored prefs without a task list: the dialog stays on its loader.
		SocketConnectionService.safeEmit("set:app:tasks", args("id", "o2", "prefs", new JSONObject()));
		serverCaughtUp();
		drop(slot.getChildAt(0), slot);
		shadowOf(Looper.getMainLooper()).idle();
		press(dialog(), DialogInterface.BUTTON_NEGATIVE);
		SocketConnectionService.safeEmit("set:app:tasks", args("id", "o2", "prefs", new JSONObject("{tasks:[]}")));
		serverCaughtUp();

		AlertDialog d = appDialog(s, R.id.app_slot_1);
		ListView tasks = (ListView) d.findViewById(R.id.tasks_list);
		View form = rowView(tasks, 0); // the list's header
		EditText desc = (EditText) form.findViewById(R.id.task_description);
		// With the header at 0, the three tasks land in rows 1 to 3.
		for (String task : new String[] { "Feed the fish", "Pay the rent", "Walk the dog" }) {
			desc.setText(task);
			form.findViewById(R.id.task_add_button).performClick();
		}
		// A Save refused for an empty description leaves no edit pending: the next Add adds.
		rowView(tasks, 1).findViewById(R.id.edit_task).performClick();
		desc.setText("");
		form.findViewById(R.id.task_save_button).performClick();
		desc.setText("Water the plants");
		form.findViewById(R.id.task_add_button).performClick();
		// A row above the edited task goes before its Save.
		rowView(tasks, 3).findViewById(R.id.edit_task).performClick();
		rowView(tasks, 1).findViewById(R.id.remove_task).performClick();
		desc.setText("Walk the dogs");
		form.findViewById(R.id.task_save_button).performClick();
		List<String> all = Arrays.asList("Pay the rent", "Walk the dogs", "Water the plants");
		assertEquals(all, texts(tasks, R.id.description));
		press(d, DialogInterface.BUTTON_POSITIVE);
		serverCaughtUp();

		// Save before the tasks are in, or after the request failed, sends nothing.
		drop(slot.getChildAt(0), slot);
		shadowOf(Looper.getMainLooper()).idle();
		// This Save comes before the tasks are in, so it must send nothing.
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		// Following the comment above, the request made while local is set fails; it is switched
		// back before the Save.
		SocketConnectionService.setLocal(true);
		drop(slot.getChildAt(0), slot);
		shadowOf(Looper.getMainLooper()).idle();
		SocketConnectionService.setLocal(false);
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		serverCaughtUp();
		// The three saved tasks remain, so neither early Save overwrote them.
		assertEquals(all, texts((ListView) appDialog(s, R.id.app_slot_1).findViewById(R.id.tasks_list), R.id.description));
	}

	@Test
	public void oscarContactsAreListedRemovedSearchedAndAdded() throws Exception {
		annaPage("o1");
		ViewGroup s = open("o1", CONTACTS);
		ListView current = (ListView) s.findViewById(R.id.oscar_friends_current);
		waitUntil("contacts", () -> s.findViewById(R.id.settings_contacts_body).getVisibility() == View.VISIBLE);
		assertEquals(Arrays.asList("Anna Novak", "Petr Svoboda"), texts(current, R.id.contact_name));
		// The owner's own row hides its unfriend button.
		assertEquals(View.GONE, rowView(current, 0).findViewById(R.id.unfriend_button).getVisibility());

		rowView(current, 1).findViewById(R.id.unfriend_button).performClick();
		assertTrue(dialog().isShowing());
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		// After confirming, the removed contact disappears from the current list at once.
		assertEquals(Arrays.asList("Anna Novak"), texts(current, R.id.contact_name));

		ViewGroup s2 = reopen(s, "o1", CONTACTS);
		ListView current2 = (ListView) s2.findViewById(R.id.oscar_friends_current);
		waitUntil("contacts", () -> s2.findViewById(R.id.settings_contacts_body).getVisibility() == View.VISIBLE);
		assertEquals(Arrays.asList("Anna Novak"), texts(current2, R.id.contact_name));

		ListView results = (ListView) s2.findViewById(R.id.oscar_friends_results);
		((EditText) s2.findViewById(R.id.oscar_friends_edit)).setText("sVob");
		waitUntil("results", () -> results.getAdapter().getCount() > 0);
		assertEquals(Arrays.asList("Petr Svoboda"), texts(results, R.id.contact_name));
		// Adding from the results shows the contact in the current list at once.
		rowView(results, 0).findViewById(R.id.add_friend_button).performClick();
		assertEquals(Arrays.asList("Anna Novak", "Petr Svoboda"), texts(current2, R.id.contact_name));
		((EditText) s2.findViewById(R.id.oscar_friends_edit)).setText("nobody");
		// A query with no match shows the none view.
		waitUntil("no results", () -> s2.findViewById(R.id.oscar_friends_results_none).getVisibility() == View.VISIBLE);

		ViewGroup s3 = reopen(s2, "o1", CONTACTS);
		ListView current3 = (ListView) s3.findViewById(R.id.oscar_friends_current);
		waitUntil("contacts", () -> s3.findViewById(R.id.settings_contacts_body).getVisibility() == View.VISIBLE);
		assertEquals(Arrays.asList("Anna Novak", "Petr Svoboda"), texts(current3, R.id.contact_name));
	}

	@Test
	public void locationShowsOnTheMapOrTheOfflineMessage() throws Exception {
		annaPage("o1");
		open("o1", LOCATION);
		waitUntil("marker", () -> mapText().contains("Oscar Senior"));
		// Marker and camera both sit at the same coordinates, and the zoom is 15.
		assertEquals("Oscar Senior: 50.075500, 14.437800\nCamera: 50.075500, 14.437800, zoom 15.0", mapText());
		ShadowDialog.getLatestDialog().dismiss();

		page("o2");
		open("o2", LOCATION);
		// The offline Oscar gets a toast, and its dialog closes by itself.
		toast(a.getString(R.string.location_offline));
		waitUntil("dialog closed", () -> !ShadowDialog.getLatestDialog().isShowing());

		page("o1");
		open("o1", LOCATION);
		waitUntil("marker", () -> mapText().contains("Oscar Senior"));
		// Recreating builds the dialog anew, and it must ask for the location again.
		a.recreate(); // as a rotation does: the dialog is made anew and asks again
		waitUntil("marker after the rotation", () -> mapText().contains("Oscar Senior"));
	}

	static String mapText() {
		Dialog d = ShadowDialog.getLatestDialog();
		ViewGroup map = d == null ? null : (ViewGroup) d.findViewById(R.id.mapView);
		View v = map;
		while (v instanceof ViewGroup && ((ViewGroup) v).getChildCount() > 0) v = ((ViewGroup) v).getChildAt(0);
		return v instanceof TextView ? ((TextView) v).getText().toString() : "";
	}

	@Test
	public void resetIsAcknowledgedByAnOnlineOscarOnly() throws Exception {
		annaPage("o1");
		// Reset answers only with a toast: success for the online Oscar, failure for the offline
		// one.
		open("o1", RESET);
		toast(a.getString(R.string.restore_defaults_success));
		page("o2");
		open("o2", RESET);
		toast(a.getString(R.string.restore_defaults_failure));
	}

	AddOscarFragment addScreen() throws Exception {
		a.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.action_add_oscar));
		// The screen counts as open only once its fragment, found by the addOscar tag, has a view.
		waitUntil("add screen", () -> a.getSupportFragmentManager().findFragmentByTag("addOscar") != null
				&& a.getSupportFragmentManager().findFragmentByTag("addOscar").getView() != null);
		return (AddOscarFragment) a.getSupportFragmentManager().findFragmentByTag("addOscar");
	}

	@Test
	public void addOscarFindsOnlyNewOscarsAndAddsOne() throws Exception {
		// The second seeded user starts with two contacts.
		a = login(PETR, PETR_PASSWORD);
		ListView contacts = (ListView) a.findViewById(R.id.contacts_list);
		waitUntil("Petr's contacts", () -> contacts.getAdapter().getCount() == 2);
		// A screen closed with its back button takes none of the later results.
		View first = addScreen().getView();
		ListView closed = (ListView) first.findViewById(R.id.oscar_friends_results);
		// A screen closed with back keeps its results list, checked later to stay empty.
		first.findViewById(R.id.settings_back).performClick();
		waitUntil("add screen closed", () -> a.getSupportFragmentManager().findFragmentByTag("addOscar") == null);
		AddOscarFragment f = addScreen();
		// The ViewPager is hidden while the add screen shows.
		assertEquals(View.GONE, a.findViewById(R.id.viewpager).getVisibility());
		// The screen's currentContactsIds must hold both contacts before searching, so a search
		// can tell new Oscars apart.
		waitUntil("Petr's contacts known", () -> f.currentContactsIds.size() == 2);

		View v = f.getView();
		ListView results = (ListView) v.findViewById(R.id.oscar_friends_results);
		((EditText) v.findViewById(R.id.oscar_friends_edit)).setText("NOV");
		waitUntil("results", () -> results.getAdapter().getCount() > 0);
		assertEquals(Arrays.asList("Marie Novakova"), texts(results, R.id.contact_name));
		// The closed screen's list took none of the later results.
		assertEquals(0, closed.getAdapter().getCount());
		rowView(results, 0).findViewById(R.id.add_friend_button).performClick();
		// Adding clears the results, and the new Oscar shows up as a third contact.
		assertEquals(0, results.getAdapter().getCount());
		waitUntil("new contact", () -> row(contacts, "o2") >= 0);
		assertEquals(3, contacts.getAdapter().getCount());
	}
}
