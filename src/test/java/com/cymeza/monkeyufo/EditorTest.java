/*
 * Drives the level editor's screens the way a user would and checks the level XML each screen
 * leaves on disk. Activities are built with Robolectric, results are handed back by hand with
 * receiveResult, and touches are dispatched to the game view at screen positions worked out as
 * world position minus the static camera offset Sprite.nCameraX/nCameraY. That offset is only
 * right after frame() has rendered and updated the editor, so each test calls frame() after
 * anything that moves sprites or the camera and before the next drag. All tests share the levels
 * folder made in setUp, and several count its files.
 */
package com.cymeza.monkeyufo;

import static com.cymeza.monkeyufo.Screens.click;
import static com.cymeza.monkeyufo.Screens.find;
import static com.cymeza.monkeyufo.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;

import com.cymeza.monkeyufo.engine.Sprite;
import com.cymeza.monkeyufo.engine.colorpicker.ColorPickerActivity;
import com.cymeza.monkeyufo.logic.Game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Level editor jobs (edit-level list, new level, editor screen, sprite selector, waypoints, zoom,
 * level settings with the colour picker, save, test-play, screenshot, e-mail) and the rules under
 * them. Levels live in <external storage>/MonkeyUFO.
 */
@RunWith(RobolectricTestRunner.class)
public class EditorTest {

	/** A level with every sprite kind, waypoints, a lander buff, a wallpaper and colours. */
	static final String LEVEL = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
			+ "<savegame level_name=\"Test level\" level_author=\"Tester\" creation_date=\"1400000000000\""
			+ " score_for_bronze=\"10\" score_for_silver=\"20\" score_for_gold=\"30\""
			+ " music_style=\"night\" allowed_controls_mode=\"tilt_only\" allowed_difficulty=\"hard\">\n"
			+ "<player name=\"Player 1\" score=\"0\"/>\n"
			+ "<world name=\"Test level\" width=\"400\" height=\"300\" color_bg=\"#ff102030\" color_bg_outside=\"#ff405060\" wallpaper=\"sky\">\n"
			+ "<lander type=\"monkey\" x=\"200\" y=\"40\" fuel_remaining=\"full\" spawn_point_x=\"200\" spawn_point_y=\"40\" speed_x=\"0\" speed_y=\"0\">"
			+ "<lander_buff type=\"forbid_movement\" icon=\"buff_forbid_movement\" duration_ticks=\"40\" remaining_ticks=\"25\" direction=\"left\"/></lander>\n"
			+ "<goodie type=\"banana\" x=\"100\" y=\"150\"/>\n"
			+ "<landing_platform type=\"Landing platform metallic\" x=\"160\" y=\"260\"/>\n"
			+ "<obstacle type=\"rock\" x=\"300\" y=\"140\"><movement_pattern is_loop=\"false\">"
			+ "<waypoint x=\"340\" y=\"140\" speed=\"2.5\"/><waypoint x=\"300\" y=\"140\" speed=\"instant\"/></movement_pattern></obstacle>\n"
			+ "<obstacle type=\"bird\" x=\"20\" y=\"200\"/>\n"
			+ "<mob type=\"bird\" x=\"100\" y=\"60\"/>\n"
			+ "<scenery_element type=\"cloud\" x=\"250\" y=\"10\"/>\n"
			+ "<area_effector type=\"Fan\" x=\"60\" y=\"240\"/>\n"
			+ "</world>\n</savegame>\n";

	/**
	 * The Robolectric application, used for string resources, shared preferences, assets and the
	 * intents that start activities.
	 */
	Context app = RuntimeEnvironment.getApplication();
	/**
	 * The levels folder. Tests count its entries, so it must hold only files the test itself
	 * wrote.
	 */
	File dir;

	/**
	 * Runs before each test. Storage is marked mounted because the no-card test expects the
	 * selector and the screenshot to give up when it is not.
	 */
	@Before
	public void setUp() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The folder's path depends on the mounted state set above, so the folder is made after
		// it. mkdirs also returns normally when the folder is already there.
		dir = new File(Environment.getExternalStorageDirectory(), "MonkeyUFO");
		dir.mkdirs();
	}

	// ---- jobs ----

	@Test
	public void selectorListsLevelsSortedAndRenamesAnUnreadableOne() throws Exception {
		// Copied under names that sort "a" before "b", so the list's order can be checked by
		// filename.
		copyAsset("main/tutorial/level_0.xml", "a_level.xml");
		copyAsset("main/tutorial/level_1.xml", "b_level.xml");
		// An unterminated savegame element that can't be parsed as a level.
		write("bad.xml", "<savegame level_name=\"no author\">");
		EditLevelSelectorActivity sel = openSelector();

		ListView list = sel.getListView();
		// The unreadable file gets no row of its own.
		assertEquals(3, list.getAdapter().getCount()); // two levels and the "new level" footer
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("a_level.xml", text(row, R.id.txt_edit_level_filename));
		// The row shows the level's name in quotes.
		assertEquals("\"First flight\"", text(row, R.id.txt_edit_level_name));
		assertEquals("b_level.xml", text(list.getAdapter().getView(1, null, list), R.id.txt_edit_level_filename));
		assertEquals(View.GONE, sel.findViewById(R.id.txt_edit_levels_empty).getVisibility());
		// The unreadable file is kept, renamed with "bad" appended to its name, and a toast
		// reports it.
		assertTrue(new File(dir, "bad.xmlbad").exists());
		assertFalse(new File(dir, "bad.xml").exists());
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Renamed"));

		clickRow(sel, "a_level.xml");
		// Clicking a row starts the editor for a result, with the level's full path as the extra.
		IntentForResult req = shadowOf(sel).getNextStartedActivityForResult();
		assertEquals(EditorActivity.REQUEST_CODE, req.requestCode);
		assertEquals(new File(dir, "a_level.xml").getPath(), req.intent.getStringExtra("EXTRA_LEVEL_FULL_PATH"));
	}

	@Test
	public void newLevelDialogCreatesTheFileAndTheEditorOpensIt() throws Exception {
		EditLevelSelectorActivity sel = openSelector();
		// With no levels the empty-list text shows, and only the footer row is left to click.
		assertEquals(View.VISIBLE, sel.findViewById(R.id.txt_edit_levels_empty).getVisibility());
		clickRow(sel, app.getString(R.string.STR_NEW_LEVEL));
		IntentForResult req = shadowOf(sel).getNextStartedActivityForResult();
		assertEquals(EditorNewLevelDialog.REQUEST_CODE, req.requestCode);

		// The dialog is started from the same intent the selector asked for.
		EditorNewLevelDialog dlg = start(EditorNewLevelDialog.class, req.intent);
		// wide enough that the fields and the lander button show their texts whole on a 320 dp screen
		assertTrue(dlg.getWindow().getDecorView().getWidth() >= 280 * app.getResources().getDisplayMetrics().density);
		setText(dlg, R.id.edit_new_level_filename, "My level");
		// The "&" goes into the XML file and must come back unchanged when the editor reads it.
		setText(dlg, R.id.edit_new_level_author, "Me & you");
		setText(dlg, R.id.edit_new_level_width, "500");
		setText(dlg, R.id.edit_new_level_height, "350");
		dlg.findViewById(R.id.btn_ok_new_level).performClick();
		assertTrue(dlg.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(dlg).getResultCode());
		// The filename "My level" becomes My_level.xml: the space turns into an underscore and the
		// extension is added. The "old level" case below relies on the same rule.
		File f = new File(dir, "My_level.xml");
		assertEquals("Me & you", app.getSharedPreferences("PREFS", 0).getString("last_level_author", null));

		// Passing the dialog's result back is what makes the selector open the editor on the new
		// file.
		shadowOf(sel).receiveResult(req.intent, Activity.RESULT_OK, shadowOf(dlg).getResultIntent());
		Intent open = shadowOf(sel).getNextStartedActivity();
		assertEquals(EditorActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(f.getPath(), open.getStringExtra("EXTRA_LEVEL_FULL_PATH"));
		EditorActivity ed = start(EditorActivity.class, open);
		Game.LevelMetadata meta = ed.getGameEditor().levelMetadata;
		assertEquals("My level", meta.sLevelName);
		assertEquals("Me & you", meta.sLevelAuthor);
		assertEquals(500f, ed.getGameEditor().getWorld().getAbsWidth(), 0);
		assertEquals(350f, ed.getGameEditor().getWorld().getAbsHeight(), 0);
		assertNotNull(ed.getGameEditor().getWorld().getLander());
	}

	@Test
	public void newLevelDialogRejectsBadFields() throws Exception {
		// A file with known content, so the duplicate-name case can show it is not overwritten.
		write("old_level.xml", "kept");
		EditorNewLevelDialog dlg = start(EditorNewLevelDialog.class, new Intent(app, EditorNewLevelDialog.class));
		setText(dlg, R.id.edit_new_level_filename, "New");
		// Each row gives a field, a bad value and the expected message. "tall" and "wide" are not
		// numbers, so the message only has to contain them.
		expectRejected(dlg, R.id.btn_ok_new_level, new Object[][] {
			{R.id.edit_new_level_filename, "", R.string.STR_LEVEL_ERROR_NAME_EMPTY},
			{R.id.edit_new_level_author, "", R.string.STR_LEVEL_ERROR_AUTHOR_EMPTY},
			{R.id.edit_new_level_height, "", R.string.STR_LEVEL_ERROR_WIDTH_HEIGHT_EMPTY},
			{R.id.edit_new_level_width, "0", R.string.STR_LEVEL_ERROR_WIDTH_HEIGHT_MUST_BE_POSITIVE},
			{R.id.edit_new_level_height, "tall", "tall"},
			{R.id.edit_new_level_filename, "old level", new File(dir, "old_level.xml").getPath() + " already exists"},
		});
		// No rejected case wrote anything: the old file is unchanged and it is still the only
		// file.
		assertEquals("kept", read(new File(dir, "old_level.xml")));
		assertEquals(1, dir.list().length);

		// without the levels folder the file can't be written: the dialog says so and stays open
		assertTrue(new File(dir, "old_level.xml").delete() && dir.delete());
		expectRejected(dlg, R.id.btn_ok_new_level, new Object[][] {{R.id.edit_new_level_filename, "Other", "Other.xml"}});
	}

	@Test
	public void addMoveAndDeleteASprite() throws Exception {
		File f = write("test.xml", LEVEL);
		EditorActivity ed = openEditor(f);
		// The camera was set by openEditor's frame. A tap on an empty spot marks the place where
		// "Add" puts the new sprite.
		int x = 250 - Sprite.nCameraX, y = 200 - Sprite.nCameraY; // an empty place at (250, 200)
		tapAt(ed, x, y);

		click(ed, "Add");
		IntentForResult req = shadowOf(ed).getNextStartedActivityForResult();
		assertEquals(EditorSpriteSelectorActivity.REQUEST_CODE, req.requestCode);
		// The sprite selector is told the current lander type.
		assertEquals("monkey", req.intent.getStringExtra(EditorSpriteSelectorActivity.EXTRA_CUR_LANDER_TYPE));
		EditorSpriteSelectorActivity sprites = start(EditorSpriteSelectorActivity.class, req.intent);
		// The category row is clicked first, then the sprite. Picking a sprite finishes the
		// selector.
		clickRow(sprites, "Obstacles");
		clickRow(sprites, "rock");
		assertTrue(sprites.isFinishing());
		shadowOf(ed).receiveResult(req.intent, shadowOf(sprites).getResultCode(), shadowOf(sprites).getResultIntent());
		// Gives the new rock its screen place before it is dragged.
		frame(ed);

		// Grabbed 20 px in from its corner, the 40 px rock's centre. Its x goes from 250 to 250 +
		// 40 = 290, and y stays 200.
		drag(ed, x + 20, y + 20, x + 60, y + 20); // the new 40 px rock, 40 px to the right
		click(ed, "Save");
		assertTrue(read(f).contains("<obstacle type=\"rock\" x=\"290\" y=\"200\""));

		frame(ed);
		// Screen point (20, 20) is the bin. Dropping a sprite there deletes it.
		drag(ed, x + 60, y + 20, 20, 20); // onto the bin
		click(ed, "Save");
		String sSaved = read(f);
		// The count is the number of "<obstacle " pieces minus one. The bird obstacle is saved as
		// a mob, so only the level's own rock is counted.
		assertEquals(1, sSaved.split("<obstacle ").length - 1); // the level's own rock is left
		assertTrue(sSaved.contains("<obstacle type=\"rock\" x=\"300\" y=\"140\""));

		frame(ed);
		// The lander's pivot at (200, 40) is its bottom centre, so world y 28 lies inside it.
		drag(ed, 200 - Sprite.nCameraX, 28 - Sprite.nCameraY, 20, 20); // the lander (pivot at its bottom centre) can't be binned
		click(ed, "Save");
		sSaved = read(f);
		assertTrue(sSaved.contains("<lander type=\"monkey\""));
		assertFalse(sSaved.contains("<lander type=\"monkey\" x=\"200\" y=\"40\"")); // it was moved

		frame(ed);
		// A drag that starts on empty ground pans the view by (cx − 92, cy − 142). The banana's
		// centre moves from screen (112 − cx, 162 − cy) to (20, 20), under the bin.
		drag(ed, 250 - Sprite.nCameraX, 200 - Sprite.nCameraY, 158, 58); // pans the banana's centre (112, 162) under the bin
		frame(ed);
		// A tap on the bin over the banana does not delete it, as the saved file shows.
		tapAt(ed, 20, 20); // a tap deletes nothing
		click(ed, "Save");
		assertTrue(read(f).contains("<goodie type=\"banana\""));
		// This drag bins the banana without saving. The world's count of locking goodies is read
		// by reflection and falls from 1 to 0.
		drag(ed, 20, 20, 20, 40); // the platform's only lock is binned
		assertEquals(0, (int) ReflectionHelpers.getField(ed.getGameEditor().getWorld(), "nNumLockingGoodies"));
	}

	@Test
	public void waypointsAreAddedDeletedSpedUpAndLooped() throws Exception {
		File f = write("test.xml", LEVEL);
		EditorActivity ed = openEditor(f);
		click(ed, "Paths");
		// Paths mode hides the editor's buttons until "Done".
		assertEquals(View.GONE, ed.findViewById(R.id.group_editor_buttons).getVisibility());
		tapAt(ed, 112 - Sprite.nCameraX, 162 - Sprite.nCameraY); // the banana at (100, 150)
		// The tooltip starts with the type of the sprite the tap selected.
		assertTrue(text(ed.getWindow().getDecorView(), R.id.txt_cur_sprite_tooltip).startsWith("banana"));

		// The x = 30 column holds the path controls. The speed taps change the last added waypoint
		// in steps of 0.5: 4 + 0.5 + 0.5 − 0.5 = 4.5. The path also keeps a first waypoint at the
		// banana's own spot, at speed 4.0.
		tapAt(ed, 30, 60);  // add: 100 units to the right, speed 4
		tapAt(ed, 30, 140); // speed +
		tapAt(ed, 30, 140); // speed +
		tapAt(ed, 30, 180); // speed -
		tapAt(ed, 30, 60);  // add another one, then delete it
		tapAt(ed, 30, 100);
		tapAt(ed, 30, 20);  // loop -> no loop
		click(ed, "Done");
		assertEquals(View.VISIBLE, ed.findViewById(R.id.group_editor_buttons).getVisibility());

		click(ed, "Save");
		// Whitespace is collapsed so the check does not depend on how the file is indented or
		// broken into lines.
		assertTrue(read(f).replaceAll("\\s+", " ").contains("<goodie type=\"banana\" x=\"100\" y=\"150\"> <movement_pattern is_loop=\"false\">"
				+ " <waypoint x=\"100\" y=\"150\" speed=\"4.0\" /> <waypoint x=\"200\" y=\"150\" speed=\"4.5\" /> </movement_pattern>"));
	}

	@Test
	public void zoomViewShowsAndItsZoomScalesDrags() throws Exception {
		File f = write("test.xml", LEVEL);
		EditorActivity ed = openEditor(f);
		View zoom = ed.findViewById(R.id.group_zoom_view);
		assertEquals(View.GONE, zoom.getVisibility());
		ZoomedGameView zoomed = zoom.findViewById(R.id.view_zoomed_game);
		// its surface goes when the zoom closes and comes again when it opens: the repaints go on
		for (int n = 0; n < 2; n++) {
			zoomed.surfaceCreated(zoomed.getHolder());
			assertTrue(zoomed.repaintThread.isAlive());
			zoomed.surfaceDestroyed(zoomed.getHolder());
		}

		click(ed, "Zoom"); // x2: a drag moves the sprite half as far
		assertEquals(View.VISIBLE, zoom.getVisibility());
		int x = 320 - Sprite.nCameraX, y = 160 - Sprite.nCameraY; // the rock's centre, moved 20 units each time
		// At x2 a 40 px drag moves the rock 20 units. Each later drag also moves it 20 units: 60
		// px at x3, 40 px at x2, 20 px at x1, and 20 px with the zoom closed.
		drag(ed, x, y, x + 40, y);
		click(ed, "+");   // x3
		frame(ed);
		drag(ed, x + 20, y, x + 80, y);
		click(ed, "1:1"); // x2
		frame(ed);
		drag(ed, x + 40, y, x + 80, y);
		click(ed, "-");   // x1
		frame(ed);
		drag(ed, x + 60, y, x + 80, y);
		click(ed, "+");
		click(ed, "Zoom"); // closed: x1
		assertEquals(View.GONE, zoom.getVisibility());
		frame(ed);
		drag(ed, x + 80, y, x + 100, y);
		click(ed, "Save");
		// Five moves of 20 units take the rock's x from 300 to 400, and its centre from 320 to
		// 420.
		assertTrue(read(f).contains("<obstacle type=\"rock\" x=\"400\" y=\"140\""));
	}

	@Test
	public void levelSettingsTakeAPickedColourAndTheEditorSavesIt() throws Exception {
		File f = write("test.xml", LEVEL);
		EditorActivity ed = openEditor(f);
		click(ed, "Settings");
		IntentForResult req = shadowOf(ed).getNextStartedActivityForResult();
		assertEquals(EditorLevelSettingsDialog.REQUEST_CODE, req.requestCode);
		EditorLevelSettingsDialog dlg = start(EditorLevelSettingsDialog.class, req.intent);
		assertTrue(dlg.getWindow().getDecorView().getWidth() >= 280 * app.getResources().getDisplayMetrics().density);
		assertEquals("Test level", text(dlg.getWindow().getDecorView(), R.id.edit_level_settings_name));

		dlg.findViewById(R.id.picker_bg_color).performClick();
		IntentForResult pick = shadowOf(dlg).getNextStartedActivityForResult();
		// The picker is started for a result and is given the current background colour in its
		// "color" extra.
		assertEquals(117, pick.requestCode);
		assertEquals(0xff102030, pick.intent.getIntExtra("color", 0));
		ColorPickerActivity picker = start(ColorPickerActivity.class, pick.intent);
		((SeekBar) picker.findViewById(R.id.seekbar_color_red)).setProgress(0x12);
		((SeekBar) picker.findViewById(R.id.seekbar_color_green)).setProgress(0x34);
		((SeekBar) picker.findViewById(R.id.seekbar_color_blue)).setProgress(0x56);
		picker.findViewById(R.id.btn_color_picker_ok).performClick();
		shadowOf(dlg).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		// The sliders give 0x12, 0x34 and 0x56. Color.rgb makes the colour opaque, which gives
		// 0xff123456, and the swatch shows it.
		assertEquals(0xff123456, ((ColorDrawable) dlg.findViewById(R.id.picker_bg_color).getBackground()).getColor());

		setText(dlg, R.id.edit_level_settings_name, "Renamed");
		dlg.findViewById(R.id.btn_ok_level_settings).performClick();
		assertTrue(dlg.isFinishing());
		// No Save follows: receiving the settings result is enough to apply the values and write
		// the file, which is read just below.
		shadowOf(ed).receiveResult(req.intent, shadowOf(dlg).getResultCode(), shadowOf(dlg).getResultIntent());
		assertEquals(0xff123456, ed.getGameEditor().getWorld().nColorBG);
		String sSaved = read(f);
		assertTrue(sSaved.contains("color_bg=\"#ff123456\""));
		// Settings left untouched by the dialog survive the rewrite.
		assertTrue(sSaved.contains("color_bg_outside=\"#ff405060\""));
		assertTrue(sSaved.contains("level_name=\"Renamed\""));
		assertTrue(sSaved.contains("wallpaper=\"sky\""));
		assertTrue(sSaved.contains("allowed_difficulty=\"hard\""));
	}

	@Test
	public void saveWritesTheLevelAndTestPlaysItFromTheStartDialog() throws Exception {
		File f = write("test.xml", LEVEL);
		EditorActivity ed = openEditor(f);
		// The file is deleted first, so Save must write it anew.
		assertTrue(f.delete());
		click(ed, "Save");
		assertEquals(app.getString(R.string.STR_LEVEL_SAVED) + " :" + f.getPath(), ShadowToast.getTextOfLatestToast());
		assertTrue(read(f).contains("level_name=\"Test level\""));

		// Test saves the level before starting it, which brings the deleted file back.
		assertTrue(f.delete());
		click(ed, "Test");
		assertTrue(f.exists());
		Dialog dlg = ShadowDialog.getLatestDialog();
		assertEquals(f.getPath(), text(dlg.getWindow().getDecorView(), R.id.txt_start_level_title));
		dlg.findViewById(R.id.btn_start_level_ok).performClick();
		// Lets the queued dismissal and the start of the game run.
		idle();
		assertFalse(dlg.isShowing());
		Intent play = shadowOf(ed).getNextStartedActivity();
		assertEquals(GameActivity.class.getName(), play.getComponent().getClassName());
		assertEquals(f.getPath(), play.getStringExtra("EXTRA_LEVEL_FULL_PATH"));
	}

	@Test
	public void screenshotWritesTheWholeWorldAsPng() throws Exception {
		EditorActivity ed = openEditor(write("test.xml", LEVEL));
		click(ed, "Screenshot");
		Dialog dlg = ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.STR_SCREENSHOT_MOVEMENT_PATHS_Q), text(dlg.getWindow().getDecorView(), R.id.txt_popup_message));
		dlg.findViewById(R.id.btn_popup_0).performClick();
		idle();

		// Screenshot files are named screenshot_ followed by digits and .png.
		File[] aShots = dir.listFiles((d, sName) -> sName.matches("screenshot_\\d+\\.png"));
		assertEquals(1, aShots.length);
		byte[] aPng = Files.readAllBytes(aShots[0].toPath());
		Bitmap bmp = BitmapFactory.decodeByteArray(aPng, 0, aPng.length);
		// The image matches the world's size of 400 x 300 units, not the 480 x 320 canvas that
		// frame() draws on.
		assertEquals(400, bmp.getWidth());
		assertEquals(300, bmp.getHeight());
		assertEquals(app.getString(R.string.STR_SCREENSHOT_DONE).replace("$PATH", aShots[0].getPath()), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void submitSendsTheLevelFileByEmail() throws Exception {
		File f = write("test.xml", LEVEL);
		EditorActivity ed = openEditor(f);
		click(ed, "Send");
		IntentForResult req = shadowOf(ed).getNextStartedActivityForResult();
		// The e-mail goes through a chooser, request code 73, that wraps an ACTION_SEND intent.
		assertEquals(73, req.requestCode);
		assertEquals(Intent.ACTION_CHOOSER, req.intent.getAction());
		Intent send = req.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/xml", send.getType());
		assertEquals(Uri.parse("file://" + f.getPath()), send.getParcelableExtra(Intent.EXTRA_STREAM));
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("Level author: Tester\nLevel name: Test level"));

		// The chooser reporting RESULT_OK shows the "submitted" popup.
		shadowOf(ed).receiveResult(req.intent, Activity.RESULT_OK, null);
		assertEquals(app.getString(R.string.STR_LEVEL_SUBMITTED),
				text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.txt_popup_message));
	}

	// ---- rules ----

	@Test
	public void levelKeepsEverythingThroughSaveAndLoad() throws Exception {
		// Saving, loading and saving again gives the same text. LEVEL itself is not compared,
		// since the saved form orders the buff's attributes differently.
		String sSaved = save(new Game(new ByteArrayInputStream(LEVEL.getBytes(StandardCharsets.UTF_8))));
		assertEquals(sSaved, save(new Game(new ByteArrayInputStream(sSaved.getBytes(StandardCharsets.UTF_8)))));
		for (String sPart : new String[] {
				"level_name=\"Test level\"", "level_author=\"Tester\"", "creation_date=\"1400000000000\"",
				"score_for_bronze=\"10\"", "score_for_silver=\"20\"", "score_for_gold=\"30\"", "music_style=\"night\"",
				"allowed_controls_mode=\"tilt_only\"", "allowed_difficulty=\"hard\"",
				"width=\"400\"", "height=\"300\"", "color_bg=\"#ff102030\"", "color_bg_outside=\"#ff405060\"", "wallpaper=\"sky\"",
				"<lander type=\"monkey\" x=\"200\" y=\"40\"",
				"<lander_buff type=\"forbid_movement\" duration_ticks=\"40\" remaining_ticks=\"25\" icon=\"buff_forbid_movement\" direction=\"left\"",
				"<goodie type=\"banana\" x=\"100\" y=\"150\"", "<landing_platform type=\"Landing platform metallic\" x=\"160\" y=\"260\"",
				"<obstacle type=\"rock\" x=\"300\" y=\"140\"", "<movement_pattern is_loop=\"false\"",
				"<waypoint x=\"340\" y=\"140\" speed=\"2.5\"", "<waypoint x=\"300\" y=\"140\" speed=\"instant\"",
				"<mob type=\"bird\" x=\"20\" y=\"200\"", // an obstacle that is no obstacle type comes back as a mob
				"<mob type=\"bird\" x=\"100\" y=\"60\"", "<scenery_element type=\"cloud\" x=\"250\" y=\"10\"",
				"<area_effector type=\"Fan\" x=\"60\" y=\"240\""})
			assertTrue(sPart, sSaved.contains(sPart));
	}

	@Test
	public void levelSettingsRejectBadFields() throws Exception {
		File f = write("test.xml", LEVEL);
		// Started directly with the extras the editor would pass, including the width and height
		// as floats.
		Intent intent = new Intent(app, EditorLevelSettingsDialog.class).putExtra("EXTRA_LEVEL_FULL_PATH", f.getPath())
				.putExtra("EXTRA_LEVEL_WIDTH", 400f).putExtra("EXTRA_LEVEL_HEIGHT", 300f);
		EditorLevelSettingsDialog dlg = start(EditorLevelSettingsDialog.class, intent);
		expectRejected(dlg, R.id.btn_ok_level_settings, new Object[][] {
			{R.id.edit_level_settings_name, "", R.string.STR_LEVEL_ERROR_NAME_EMPTY},
			{R.id.edit_level_settings_author, "", R.string.STR_LEVEL_ERROR_AUTHOR_EMPTY},
			{R.id.edit_level_settings_width, "", R.string.STR_LEVEL_ERROR_WIDTH_HEIGHT_EMPTY},
			{R.id.edit_level_settings_height, "-3", R.string.STR_LEVEL_ERROR_WIDTH_HEIGHT_MUST_BE_POSITIVE},
			{R.id.edit_level_settings_width, "wide", "wide"},
			{R.id.edit_level_settings_score_for_silver, "", R.string.STR_LEVEL_ERROR_SCORE_EMPTY},
			{R.id.edit_level_settings_score_for_gold, "lots", "lots"},
		});
		// Each rejected case restored its field, so every field is valid again and OK closes the
		// dialog.
		dlg.findViewById(R.id.btn_ok_level_settings).performClick();
		assertTrue(dlg.isFinishing());
		Intent data = shadowOf(dlg).getResultIntent();
		assertEquals("Tester", data.getStringExtra(EditorLevelSettingsDialog.EXTRA_LEVEL_AUTHOR));
		assertEquals(300f, data.getFloatExtra(EditorLevelSettingsDialog.EXTRA_LEVEL_HEIGHT, 0), 0);
		// The score extra's key is a prefix followed by the medal name.
		assertEquals(20, data.getIntExtra("EXTRA_LEVEL_SCORE_FORsilver", 0));
	}

	@Test
	public void withoutAStorageCardTheSelectorAndTheScreenshotCloseWithAMessage() throws Exception {
		EditorActivity ed = openEditor(write("test.xml", LEVEL));
		// The editor was opened while storage was mounted. Storage is removed only afterwards.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		String sMessage = app.getString(R.string.STR_SD_CARD_NOT_MOUNTED);
		assertTrue(openSelector().isFinishing());
		assertEquals(sMessage, ShadowToast.getTextOfLatestToast());

		click(ed, "Screenshot");
		// Without storage the screenshot answer closes the editor with the same message. That
		// makes two toasts in all, and the folder still holds only test.xml.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_popup_1).performClick();
		assertTrue(ed.isFinishing());
		assertEquals(2, ShadowToast.shownToastCount());
		assertEquals(sMessage, ShadowToast.getTextOfLatestToast());
		assertEquals(1, dir.list().length);
	}

	@Test
	public void editorForALevelThatCannotBeReadToastsAndCloses() throws Exception {
		// an activity that finishes in onCreate is not resumed (Robolectric's setup would resume it)
		ActivityController<EditorActivity> c = Robolectric.buildActivity(EditorActivity.class, new Intent(app, EditorActivity.class)
				.putExtra("EXTRA_LEVEL_FULL_PATH", new File(dir, "gone.xml").getPath())).create();
		// With the file missing, the editor finishes in onCreate and its toast names the file.
		assertTrue(c.get().isFinishing());
		assertTrue(ShadowToast.getTextOfLatestToast().contains("gone.xml"));
		// Ends the created activity's lifecycle.
		c.destroy();
	}

	@Test
	public void waypointSpeedStepsWrapThroughInstant() throws Exception {
		File f = write("test.xml", LEVEL);
		EditorActivity ed = openEditor(f);
		click(ed, "Paths");
		tapAt(ed, 112 - Sprite.nCameraX, 162 - Sprite.nCameraY); // the banana
		tapAt(ed, 30, 60);
		for (int i = 0; i < 23; i++)
			tapAt(ed, 30, 140); // 4 + 22 x 0.5 = 15, then instant
		tapAt(ed, 30, 60);      // the next one takes the last speed, instant
		tapAt(ed, 30, 140);     // instant + -> 0.5
		tapAt(ed, 30, 180);     // 0.5 - -> instant
		tapAt(ed, 30, 180);     // instant - -> 15
		click(ed, "Save");
		String sSaved = read(f);
		// The first added waypoint stays at instant. The second one is placed 100 units further
		// on, at x 300, and its last three taps leave it at 15.
		assertTrue(sSaved.contains("<waypoint x=\"200\" y=\"150\" speed=\"instant\""));
		assertTrue(sSaved.contains("<waypoint x=\"300\" y=\"150\" speed=\"15.0\""));
	}

	// ---- helpers ----

	static void idle() {
		// Runs every task queued on the paused main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static <T extends Activity> T start(Class<T> cls, Intent intent) {
		// setup takes the activity through create, start and resume. The idle after it lets posted
		// work run.
		T activity = Robolectric.buildActivity(cls, intent).setup().get();
		idle();
		return activity;
	}

	File write(String sName, String sText) throws Exception {
		File f = new File(dir, sName);
		// Writes UTF-8 and replaces any file of that name.
		Files.write(f.toPath(), sText.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	void copyAsset(String sAsset, String sName) throws Exception {
		try (InputStream is = app.getAssets().open(sAsset)) {
			// Files.copy throws if the target file already exists.
			Files.copy(is, new File(dir, sName).toPath());
		}
	}

	static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	static String save(Game game) {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		// Game.saveState writes the level XML into the byte stream.
		game.saveState(os);
		return new String(os.toByteArray(), StandardCharsets.UTF_8);
	}

	static void setText(Activity a, int nId, String sText) {
		((EditText) a.findViewById(nId)).setText(sText);
	}

	/**
	 * Polls for up to 10 s, sleeping 10 ms and running the looper each round. It stops once the
	 * adapter is set or the selector finishes, which happens when storage is missing.
	 */
	EditLevelSelectorActivity openSelector() throws Exception {
		EditLevelSelectorActivity sel = start(EditLevelSelectorActivity.class, new Intent(app, EditLevelSelectorActivity.class));
		// the list is read by an AsyncTask
		for (long nEnd = System.currentTimeMillis() + 10000; sel.getListAdapter() == null && !sel.isFinishing()
				&& System.currentTimeMillis() < nEnd; idle())
			Thread.sleep(10);
		return sel;
	}

	EditorActivity openEditor(File f) {
		EditorActivity ed = start(EditorActivity.class, new Intent(app, EditorActivity.class).putExtra("EXTRA_LEVEL_FULL_PATH", f.getPath()));
		// Sets the camera before the tests turn world positions into screen positions.
		frame(ed);
		return ed;
	}

	/** What the game view's repaint thread and the updater do: a frame (sprites get their screen place), the camera is centred once. */
	static void frame(EditorActivity ed) {
		// The first render gives sprites their screen places, and update(50) centres the camera.
		// The second render places them again with that camera.
		Canvas canvas = new Canvas(Bitmap.createBitmap(480, 320, Bitmap.Config.ARGB_8888));
		ed.getGameEditor().render(canvas);
		ed.getGameEditor().update(50);
		ed.getGameEditor().render(canvas);
	}

	static void touch(Activity a, int nAction, int x, int y) {
		// Down time and event time are 0, and the meta state is 0. recycle returns the event to
		// the pool after dispatch.
		MotionEvent event = MotionEvent.obtain(0, 0, nAction, x, y, 0);
		// x and y are relative to the game view.
		a.findViewById(R.id.view_game).dispatchTouchEvent(event);
		event.recycle();
	}

	static void tapAt(Activity a, int x, int y) {
		touch(a, MotionEvent.ACTION_DOWN, x, y);
		touch(a, MotionEvent.ACTION_UP, x, y);
	}

	static void drag(Activity a, int x0, int y0, int x1, int y1) {
		touch(a, MotionEvent.ACTION_DOWN, x0, y0);
		// A single MOVE jumps straight to the end point.
		touch(a, MotionEvent.ACTION_MOVE, x1, y1);
		touch(a, MotionEvent.ACTION_UP, x1, y1);
	}

	static void clickRow(ListActivity a, String sText) {
		ListView list = a.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (find(list.getAdapter().getView(i, null, list), sText) != null) {
				shadowOf(list).performItemClick(i);
				idle();
				return;
			}
		fail("no row " + sText);
	}

	/** Each case puts a bad value in one field (the others valid), presses OK and expects the message (a string resource, or a text it contains) with the dialog still open. */
	static void expectRejected(Activity dlg, int nOkId, Object[][] aCases) {
		for (Object[] aCase : aCases) {
			EditText edit = dlg.findViewById((Integer) aCase[0]);
			// The old value is restored after each case, so the next case changes only its own
			// field.
			String sOld = edit.getText().toString();
			edit.setText((String) aCase[1]);
			dlg.findViewById(nOkId).performClick();
			// Lets the toast be shown before it is read.
			idle();
			String sToast = ShadowToast.getTextOfLatestToast();
			if (aCase[2] instanceof Integer)
				assertEquals(dlg.getString((Integer) aCase[2]), sToast);
			else
				assertTrue(sToast, sToast.contains((String) aCase[2]));
			assertFalse(dlg.isFinishing());
			edit.setText(sOld);
		}
	}
}
