/*
 * Drives the two Audio screens the way a user would and checks what they show and which system
 * calls follow, once for each entry of screens. Every test gets a fresh ScreenHost and starts its
 * screen through it. It then acts by clicking views and menu items, each helper ending in host.run
 * so the services, tasks and broadcasts the action set off finish before the assertions. Views are
 * read back as plain strings, such as the controls line and the track info fields, so one expected
 * string covers many widgets. Only the first test builds the activity itself, so it can watch the
 * refresh spinner round by round.
 */
package com.elnetro.iraki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

// The screen's jobs as a user meets them, with ScreenHost doing the system's part
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest {
	@Parameters(name = "{0}")
	public static List<Object[]> screens() {
		// Each row gives the screen class name, the description its track info shows, the titles
		// of its rows in order, and whether its playlist expands.
		return List.<Object[]>of(new Object[] { "Audio65141", "A steady low tone.", List.of("Low tone", "Rising tone", "Falling tone", "High tone"), true },
				new Object[] { "Audio64953", "A plucked note that fades out.", List.of("Bell", "Chord", "Pulse", "Local stream"), false });
	}

	private final String screen;
	private final String description;
	private final List<String> rows;
	/** Whether its playlist expands (an m3u entry) or is its arrays as they are. */
	private final boolean expands;
	/**
	 * Fresh for every test, since setUp runs before each one.
	 */
	private ScreenHost host;
	private ActivityController<? extends Activity> controller;
	private Activity activity;

	public ScreenTest(String screen, String description, List<String> rows, boolean expands) {
		this.screen = screen;
		this.description = description;
		this.rows = rows;
		this.expands = expands;
	}

	@Before
	public void setUp() throws Exception {
		host = new ScreenHost();
	}

	void start() throws Exception {
		start(screen);
	}

	private void start(String name) throws Exception {
		// Screens are found by simple name in the app's package, so restart can switch to another
		// screen.
		controller = host.start(Class.forName("com.elnetro.iraki." + name).asSubclass(Activity.class));
		activity = controller.get();
	}

	private void restart(String name) throws Exception {
		// The old screen is torn down and its leftover work drained before the next one starts.
		controller.pause().stop().destroy();
		host.run();
		start(name);
	}

	private ListView list() {
		return activity.findViewById(android.R.id.list);
	}

	private List<String> shownRows() {
		List<String> shown = new ArrayList<>();
		// Reads only the row views the list has laid out, so this gives what is shown, not the
		// adapter's whole contents.
		for (int i = 0; i < list().getChildCount(); i++)
			shown.add(((TextView) list().getChildAt(i)).getText().toString());
		return shown;
	}

	private void play(int row) {
		// The row number serves as both position and id.
		list().performItemClick(list().getChildAt(row), row, row);
		host.run();
	}

	private void tap(int id) {
		activity.findViewById(id).performClick();
		host.run();
	}

	private String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private String controls() {
		View bar = activity.getWindow().getDecorView();
		// Gives e.g. "Low tone 0:02/0:03 pause" while playing. The pause button is visible only
		// then; otherwise the line ends with "play".
		return text(bar, R.id.track_title) + " " + text(bar, R.id.time_current) + "/" + text(bar, R.id.time_total) + " "
				+ (bar.findViewById(R.id.pause).getVisibility() == View.VISIBLE ? "pause" : "play");
	}

	private int indicator(int id) {
		// The drawable resource id the indicator was last set from, comparable with R.drawable
		// values.
		return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast().toString();
	}

	/** The options menu's item as the action bar holds it; null before the menu exists. */
	private MenuItem item(int id) {
		// The window keeps its options menu in a panel state; getPanelState is called with false
		// and its menu field read, which is null until the menu has been built.
		Object panel = ReflectionHelpers.callInstanceMethod(activity.getWindow(), "getPanelState",
				ClassParameter.from(int.class, Window.FEATURE_OPTIONS_PANEL), ClassParameter.from(boolean.class, false));
		Menu menu = ReflectionHelpers.getField(panel, "menu");
		return menu == null ? null : menu.findItem(id);
	}

	private void choose(int id) {
		shadowOf(activity).clickMenuItem(id);
		host.run();
	}

	/** Runs the host to rest; true when the refresh spinner showed on the way and is gone at the end. */
	private boolean spinnerCameAndWent() {
		boolean shown = false;
		// Checked after every single round, since the spinner can show and be cleared within one
		// run.
		while (host.step())
			shown |= item(R.id.refresh) != null && item(R.id.refresh).getActionView() != null;
		// When the spinner never showed, the menu item is not looked up at all.
		return shown && item(R.id.refresh).getActionView() == null;
	}

	/** The playlist manager's actions since the index-th started intent. */
	private List<String> managerActionsSince(int index) {
		List<String> actions = new ArrayList<>();
		// Started intents stay in host order, so a sublist taken from a count recorded earlier
		// holds exactly what came after it.
		for (Intent intent : host.started.subList(index, host.started.size()))
			if (intent.getAction().contains(".PlaylistManager.action."))
				actions.add(intent.getAction());
		return actions;
	}

	/** Long-presses a row and picks an entry of its context menu; what the entry starts has not run yet. */
	private void pick(int row, int entry) {
		// Runs the host once so the context menu's dialog is showing before its entries are
		// searched.
		list().showContextMenuForChild(list().getChildAt(row));
		host.run();
		ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		// Entries are matched by their shown text against the string resource.
		for (int i = 0; i < entries.getCount(); i++)
			if (entries.getItemAtPosition(i).toString().equals(activity.getString(entry)))
				entries.performItemClick(null, i, i);
	}

	void longPress(int row, int entry) {
		pick(row, entry);
		host.run();
	}

	/** The track info dialog's fields, with the station's lines last. */
	String trackInfo() {
		// Six fields joined by '|'. A track without a station gives an empty last field, so the
		// string ends in '|'.
		View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
		return text(info, R.id.title_text) + "|" + text(info, R.id.artist_text) + "|" + text(info, R.id.album_text) + "|"
				+ text(info, R.id.year_text) + "|" + text(info, R.id.description_text) + "|" + text(info, R.id.shoutcast_text);
	}

	private String sharedText() {
		// Consumes the next started activity, so each call reads one share; that activity must be
		// a send intent.
		Intent sent = shadowOf(host.app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		return sent.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void startShowsTheTracksAndOnlyAnExpandablePlaylistGoesThroughItsManager() throws Exception {
		// Built without host.start, so no host round has run yet and the spinner's whole life is
		// still ahead.
		controller = Robolectric.buildActivity(Class.forName("com.elnetro.iraki." + screen).asSubclass(Activity.class)).setup();
		activity = controller.get();
		// Only an expanding screen shows the refresh spinner while loading.
		assertEquals(expands, spinnerCameAndWent());
		assertEquals(rows, shownRows());
		String manager = "com.elnetro.iraki." + screen + ".PlaylistManager.action.";
		// An expanding screen loads and then expands its playlist through the manager; the other
		// screen starts no manager action.
		assertEquals(expands ? List.of(manager + "LOAD", manager + "EXPAND") : List.of(), managerActionsSince(0));

		// Counted before restart, so the comparison covers tearing down the first screen and
		// starting the second.
		int before = host.started.size();
		restart(screen);
		assertEquals(rows, shownRows());
		// Loaded from the file the first start saved, and saved again.
		assertEquals(expands ? List.of(manager + "SAVE", manager + "LOAD", manager + "SAVE") : List.of(), managerActionsSince(before));

		// Only an expandable playlist has a refresh item; it expands the playlist again.
		assertEquals(expands, item(R.id.refresh) != null);
		if (expands) {
			// Clicked without host.run, so spinnerCameAndWent sees the spinner appear.
			shadowOf(activity).clickMenuItem(R.id.refresh);
			assertTrue(spinnerCameAndWent());
			assertEquals(rows, shownRows());
		}
	}

	@Test
	public void aTappedRowPlaysAndTheControlsDriveThePlayer() throws Exception {
		start();
		AudioService service = host.get(AudioService.class);
		// Tapping row 0 starts it with the position at zero and the pause button showing; the
		// track is three seconds long.
		play(0);
		assertEquals(rows.get(0), service.getNowPlayingText());
		assertEquals(rows.get(0) + " 0:00/0:03 pause", controls());
		// After 2.5 s of playback, the bar and the clock both show 2: whole seconds, rounded down.
		host.idleFor(Duration.ofMillis(2500));
		SeekBar seekBar = activity.findViewById(R.id.seekbar);
		assertEquals(2, seekBar.getProgress());
		assertEquals(rows.get(0) + " 0:02/0:03 pause", controls());

		// Pause and play swap which button is visible, and the controls line reports it.
		tap(R.id.pause);
		assertTrue(service.isPaused());
		assertEquals(rows.get(0) + " 0:02/0:03 play", controls());
		tap(R.id.play);
		assertTrue(service.isPlaying());
		// Next goes to row 1 from its start; prev returns to row 0.
		tap(R.id.next);
		assertEquals(rows.get(1) + " 0:00/0:03 pause", controls());
		tap(R.id.prev);
		assertEquals(rows.get(0), service.getNowPlayingText());

		// A finger down and up two thirds along the bar.
		float x = seekBar.getPaddingLeft() + (seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight()) * 2 / 3f;
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP })
			seekBar.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, 5, 0));
		host.run();
		assertEquals(2, service.getPosition());
		assertEquals(rows.get(0) + " 0:02/0:03 pause", controls());
	}

	@Test
	public void shuffleAndRepeatBoxesAndSubmenusSetTheModes() throws Exception {
		start();
		// Each tap toggles shuffle and announces the new state in a toast.
		tap(R.id.indicator_shuffle_box);
		assertEquals(activity.getString(R.string.audio_shuffle_is_on), toast());
		assertEquals(R.drawable.ic_indicator_shuffle_on, indicator(R.id.indicator_shuffle));
		// The other screen reads the same stored modes.
		restart(screen.equals("Audio65141") ? "Audio64953" : "Audio65141");
		assertEquals(R.drawable.ic_indicator_shuffle_on, indicator(R.id.indicator_shuffle));
		// The new screen's service picked up the stored order as well.
		assertEquals(PlayOrder.SHUFFLE, host.get(AudioService.class).getPlayOrder());
		tap(R.id.indicator_shuffle_box);
		assertEquals(activity.getString(R.string.audio_shuffle_is_off), toast());
		assertEquals(R.drawable.ic_indicator_shuffle_off, indicator(R.id.indicator_shuffle));

		// Pairs of toast text and indicator drawable, in the order the repeat box cycles from off:
		// one track, all tracks, then off again.
		int[][] cycle = { { R.string.repeating_current_song, R.drawable.ic_indicator_repeat_one },
				{ R.string.repeating_all_songs, R.drawable.ic_indicator_repeat_all }, { R.string.repeat_is_off, R.drawable.ic_indicator_repeat_off } };
		for (int[] step : cycle) {
			tap(R.id.indicator_repeat_box);
			assertEquals(activity.getString(step[0]), toast());
			assertEquals(step[1], indicator(R.id.indicator_repeat));
		}

		// Invalidating and draining makes the menu be prepared again, so its checks reflect the
		// current modes.
		activity.invalidateOptionsMenu();
		host.run();
		assertTrue(item(R.id.shuffle_mode_off).isChecked() && item(R.id.repeat_mode_off).isChecked());
		// Menu choices set the same modes as the boxes, updating both the indicator and the
		// service.
		choose(R.id.shuffle_mode_on);
		choose(R.id.repeat_mode_all);
		assertEquals(R.drawable.ic_indicator_shuffle_on, indicator(R.id.indicator_shuffle));
		assertEquals(RepeatMode.ALL_TRACKS, host.get(AudioService.class).getRepeatMode());
		activity.invalidateOptionsMenu();
		host.run();
		assertTrue(item(R.id.shuffle_mode_on).isChecked() && item(R.id.repeat_mode_all).isChecked());
	}

	@Test
	public void optionsMenuSharesStopsGoesToTheTrackAndShowsAbout() throws Exception {
		start();
		// A track must be playing for share to name it.
		play(0);
		choose(R.id.share);
		assertEquals(activity.getString(R.string.listening_to, rows.get(0)), sharedText());
		// Going to the current track here answers with the no-current-track toast.
		choose(R.id.goto_current_track);
		assertEquals(activity.getString(R.string.no_current_track), toast());
		// Stop leaves the service stopped and the controls offering play.
		choose(R.id.stop);
		assertEquals(PlaybackState.Stopped, host.get(AudioService.class).getState());
		assertTrue(controls().endsWith(" play"));

		// The about dialog is titled with the app's name.
		choose(R.id.about);
		AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(about.isShowing());
		assertEquals(activity.getString(R.string.app_name), shadowOf(about).getTitle().toString());
	}

	@Test
	public void rowMenuShowsTrackInfoSharesAndSetsSounds() throws Exception {
		start();
		longPress(0, R.string.audio_context_menu_track_info);
		// The tags of the row's asset file.
		assertEquals(rows.get(0) + "|Iraki|" + screen + " tones|2026|" + description + "|", trackInfo());
		ShadowDialog.getLatestDialog().dismiss();

		// Sharing a row adds its file type in brackets after the title, unlike the options menu's
		// share.
		longPress(0, R.string.audio_context_menu_share);
		assertEquals(activity.getString(R.string.listening_to, rows.get(0) + " (ogg)"), sharedText());

		// Each context menu entry paired with the RingtoneManager type it sets.
		int[][] sounds = { { R.string.audio_context_menu_ringtone, RingtoneManager.TYPE_RINGTONE },
				{ R.string.audio_context_menu_notification_sound, RingtoneManager.TYPE_NOTIFICATION },
				{ R.string.audio_context_menu_alarm_sound, RingtoneManager.TYPE_ALARM } };
		for (int[] sound : sounds) {
			// Each default starts empty in a fresh test and is set by its own entry alone.
			assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, sound[1]));
			longPress(0, sound[0]);
			assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, sound[1]));
		}
	}

	@Test
	public void theTrackInfoDialogComesBackAfterRotation() throws Exception {
		start();
		// Turned while the tags are still being read: the new screen reads them again before its
		// playlist is back.
		pick(0, R.string.audio_context_menu_track_info);
		// pick left the tag reading unrun, so the run inside rotate finishes it on the new screen.
		host.rotate(controller);
		String shown = trackInfo();
		assertEquals(rows.get(0) + "|Iraki|" + screen + " tones|2026|" + description + "|", shown);
		// The second turn must build a new dialog instance that shows the same fields.
		Dialog before = ShadowDialog.getLatestDialog();
		host.rotate(controller);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog != before && dialog.isShowing());
		assertEquals(shown, trackInfo());
	}
}
