package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.Test;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;

/** Section B of the jobs: what a user does on a page (jobs 11-22). */
public class PageTest extends AppHarness {
	/** Opens url as a page's script does and waits until a new page holding tag shows its focus. */
	/** Opens a page and waits until it also shows its focus. */
	static BaseWidget openFocused(String url, final String tag) throws Exception {
		BaseWidget found = AppHarness.open(url, tag);
		waitFor(() -> focused() != null && focused().isHovered());
		return found;
	}

	/** Waits until tag has the focus and shows it (hovered): only then does the next key move on from it. */
	static BaseWidget focus(final String tag) throws Exception {
		return waitFor(() -> {
			BaseWidget f = focused();
			return f != null && tag.equals(f.tag) && f.isHovered() ? f : null;
		});
	}

	static Object text(String tag) {
		return find(tag).getAttribute("t");
	}

	static void waitText(final String tag, final Object text) throws Exception {
		waitFor(() -> text.equals(text(tag)));
	}

	/** Job 11: up/down move the focus, hover scripts am/an run, the hover style shows; a touch focuses. */
	@Test
	public void keysAndTouchMoveTheFocusAndHoverScriptsRun() throws Exception {
		openFocused("/news/menus", "mHoverItem");
		focus("mOptions");
		for (int i = 0; i < 4; i++) {
			press(Canvas.DOWN);
		}
		BaseWidget item = focus("mHoverItem");
		waitText("mHover", "hovering");
		assertNotNull(item.getBackgroundColor());
		press(Canvas.UP);
		focus("mRight");
		waitText("mHover", "left");
		assertNull(item.getBackgroundColor());
		canvas.pointerPressed(20, item.getAbsoluteY() + 5);
		focus("mHoverItem");
		waitText("mHover", "hovering");
	}

	/** Job 12: fire, the left soft key without a binding, and a tap run the focused item's action. */
	@Test
	public void fireLeftSoftKeyAndTapActivateItems() throws Exception {
		openFocused("r://s0", "news");
		press(Canvas.DOWN);
		focus("form");
		press(Canvas.FIRE);
		focus("city");
		openFocused("r://s0", "news");
		press(Canvas.DOWN);
		press(Canvas.DOWN);
		focus("template");
		press(LEFT_SOFT);
		waitForTag("action");
		openFocused("r://s0", "news");
		BaseWidget settings = find("settings");
		tap(20, settings.getAbsoluteY() + 5);
		waitForTag("effect");
	}

	/** Whether the screen as the emulator shows it still has the scrollbar thumb at x, y, 3 x h. */
	static boolean thumbShown(int x, int y, int h) {
		int[] pixels = new int[3 * h];
		((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).getDisplayImage().getRGB(pixels, 0, 3, x, y, 3, h);
		return Arrays.stream(pixels).allMatch(p -> (p & 0xFFFFFF) == 0x808080);
	}

	/** Job 13: moving down a long list scrolls it, the scrollbar shows and hides again; a drag scrolls. */
	@Test
	public void longPageScrollsWithKeysAndDragAndTheScrollbarHides() throws Exception {
		final FocusManager body = (FocusManager) openFocused("/news/list", "body");
		focus("lAdd");
		waitFor(() -> body.scrollY == 0);
		for (int i = 0; i < 11; i++) {
			press(Canvas.DOWN);
		}
		focus("story11");
		assertTrue(body.scrollY > 0);
		// each move shows the thumb, and the screen loses it again
		for (int i = 0; i < 10; i++) {
			press(i % 2 == 0 ? Canvas.DOWN : Canvas.UP);
			int[] thumb = waitFor(() -> canvas.thumbWidth == 3
					&& thumbShown(canvas.thumbX, canvas.thumbY, canvas.thumbHeight)
					? new int[] {canvas.thumbX, canvas.thumbY, canvas.thumbHeight} : null);
			waitFor(() -> canvas.thumbWidth == -1 && canvas.thumbHeight == -1);
			Thread.sleep(200);
			assertFalse("thumb left on screen after move " + i, thumbShown(thumb[0], thumb[1], thumb[2]));
		}
		final int before = body.scrollY;
		canvas.pointerPressed(88, 100);
		canvas.pointerDragged(88, 80);
		canvas.pointerReleased(88, 80);
		waitFor(() -> body.scrollY == before + 80);
		waitFor(() -> canvas.thumbWidth == 3);
		// on a page that fits, a drag scrolls nothing and keeps the focus; the release moves it
		openFocused("/news/frames", "frFirst");
		int y = find("frFirst").getAbsoluteY() + 5;
		canvas.pointerPressed(88, y - 20);
		waitForFocus("frPrev");
		canvas.pointerDragged(88, y);
		Thread.sleep(500);
		assertNotNull(focused());
		canvas.pointerReleased(88, y);
		waitForFocus("frFirst");
	}

	/** The screen the display shows: the canvas or a TextBox the app opened. */
	static Displayable shown() {
		return AppController.getInstance().getDisplay().getCurrent();
	}

	/** Waits for the TextBox the app opens. */
	static TextBox textBox() throws Exception {
		return (TextBox) waitFor(() -> shown() instanceof TextBox ? shown() : null);
	}

	/** Types text into the open TextBox and presses its OK (or else Cancel) command, as the user does. */
	static void answer(EditableTextItem item, TextBox box, String text, boolean ok) throws Exception {
		box.setString(text);
		Method commands = Displayable.class.getDeclaredMethod("getCommands");
		commands.setAccessible(true);
		for (Object c : (Vector<?>) commands.invoke(box)) {
			if ((((Command) c).getCommandType() == Command.OK) == ok) {
				item.commandAction((Command) c, box);
			}
		}
		waitFor(() -> shown() == canvas);
	}

	/** Job 14: fire or a keypad key opens the editor (title, "at", "u"); OK sets the text, runs "au"; "pw" shows stars. */
	@Test
	public void textFieldsAreEditedInATextBox() throws Exception {
		EditableTextItem name = (EditableTextItem) openFocused("/news/form", "fName");
		focus("fName");
		press(Canvas.FIRE);
		TextBox box = textBox();
		assertEquals(Constants.EDIT_TITLE, box.getTitle());
		assertEquals(20, box.getMaxSize());
		assertEquals(TextField.INITIAL_CAPS_WORD, box.getConstraints());
		answer(name, box, "Bob Smith", true);
		assertEquals("Bob Smith", text("fName"));
		waitText("fEcho", "Bob Smith");
		EditableTextItem pw = (EditableTextItem) find("fPw");
		press(Canvas.DOWN);
		focus("fPw");
		press(Canvas.KEY_NUM2);
		box = textBox();
		assertEquals(TextField.PASSWORD, box.getConstraints());
		assertEquals(12, box.getMaxSize());
		answer(pw, box, "secret", true);
		assertEquals("secret", text("fPw"));
		assertEquals("********", pw.getDisplayText());
	}

	/** Job 15: fire toggles a checkbox, runs av/aw and shows the selected style; selected() sets it. */
	@Test
	public void checkboxTogglesAndRunsItsScripts() throws Exception {
		ToggleItem agree = (ToggleItem) openFocused("/news/form", "fAgree");
		agree.requestFocus(false);
		focus("fAgree");
		ImageRef[] unchecked = agree.getBackgroundImages();
		press(Canvas.FIRE);
		waitFor(() -> find("fAgreeNote").isVisible());
		assertEquals(Boolean.TRUE, agree.getAttribute("s"));
		assertTrue(agree.getBackgroundImages() != unchecked);
		run("selected(#fAgree,false)");
		waitFor(() -> !find("fAgreeNote").isVisible());
		assertEquals(Boolean.FALSE, agree.getAttribute("s"));
	}

	/** Job 16: choosing an option selects only it, runs "au" on the change; "#grp.v" reads the choice. */
	@Test
	public void choiceGroupKeepsOneSelectedAndRunsItsScript() throws Exception {
		ChoiceGroup size = (ChoiceGroup) openFocused("/news/form", "fSize");
		assertEquals("m", size.getAttribute("v"));
		BaseWidget large = find("fSizel");
		tap(20, large.getAbsoluteY() + 5);
		waitText("fSizeEcho", "Large");
		assertEquals(Boolean.TRUE, large.getAttribute("s"));
		assertEquals(Boolean.FALSE, find("fSizem").getAttribute("s"));
		run("value(#fSizeEcho,#fSize.v)");
		waitText("fSizeEcho", "l");
	}

	/** Waits until the drop-down's list shows with focus in it, then taps option tag. */
	static void pick(MenuItem box, String tag) throws Exception {
		BaseWidget option = find(tag);
		waitFor(() -> box.body.parent != null && option.getHeight() > 0 && focused().isHovered());
		tap(20, option.getAbsoluteY() + 5);
		waitFor(() -> box.body.parent == null);
	}

	/** Job 17: firing a drop-down opens its list dialog; the pick shows in its header and is its value, also when reopened. */
	@Test
	public void dropDownOpensItsListAndShowsTheChoice() throws Exception {
		MenuItem box = (MenuItem) openFocused("/news/form", "fColorBox");
		assertEquals("green", box.getAttribute("t"));
		box.requestFocus(false);
		focus("fColorBox");
		press(Canvas.FIRE);
		pick(box, "fColorblue");
		waitFor(() -> "blue".equals(box.getAttribute("t")));
		assertEquals("blue", find("fColor").getAttribute("v"));
		focus("fColorBox");
		press(Canvas.FIRE);
		pick(box, "fColorred");
		waitFor(() -> "red".equals(box.getAttribute("t")));
		assertEquals("red", find("fColor").getAttribute("v"));
	}

	/** Job 18: firing an item whose action is "#" shows and hides its next sibling. */
	@Test
	public void arrowItemExpandsAndCollapsesItsNextSibling() throws Exception {
		openFocused("/news/scripts", "sExpand");
		run("focus(#sExpand)");
		focus("sExpand");
		press(Canvas.FIRE);
		waitFor(() -> find("sPanel").isVisible());
		press(Canvas.FIRE);
		waitFor(() -> !find("sPanel").isVisible());
	}

	/** Job 19: frame(), nextframe(), prevframe() switch the frame shown; past the ends the l/m urls load the next set. */
	@Test
	public void selectionGroupSwitchesFramesAndLoadsMorePastTheEnds() throws Exception {
		openFocused("/news/frames", "fr");
		assertEquals("Set 1 frame a", text("frLabel"));
		// the keys move through the frame links
		focus("fr1aGo");
		press(Canvas.DOWN);
		focus("frNext");
		tap(20, find("frNext").getAbsoluteY() + 5);
		// effects are on: the next frame slides in from the right
		waitFor(() -> find("fr1b").isVisible() && find("fr1b").offsetX > 0);
		waitText("frLabel", "Set 1 frame b");
		assertTrue(find("fr1b").isVisible() && !find("fr1a").isVisible());
		run("prevframe(#fr)");
		waitText("frLabel", "Set 1 frame a");
		run("frame(#fr,2)");
		waitText("frLabel", "Set 1 frame c");
		run("nextframe(#fr)");
		waitText("frLabel", "Set 2 frame a");
		assertEquals("fr", server.awaitRequest("/news/frames/part?set=2&at=a", 1000).target);
		assertTrue(find("fr2a").isVisible() && find("fr1a") == null);
		run("prevframe(#fr)");
		waitText("frLabel", "Set 1 frame c");
	}

	static Object clock() {
		return canvas.getUi().getContent().findNamed("aq").getAttribute("t");
	}

	/** Job 20: left/right keys and a swipe turn archive pages; "«n/m»" shows in the centre slot; "au" runs. */
	@Test
	public void pagedItemTurnsPagesWithKeysAndSwipes() throws Exception {
		BaseWidget pg = openFocused("/news/archive", "pg");
		waitFor(() -> " 1/3\u00bb".equals(clock()));
		press(Canvas.RIGHT);
		waitText("pgLabel", "2");
		assertEquals("\u00ab2/3\u00bb", clock());
		assertNotNull(find("pageLink2"));
		press(Canvas.LEFT);
		waitText("pgLabel", "1");
		int y = pg.getAbsoluteY() + 10;
		canvas.pointerPressed(150, y);
		canvas.pointerDragged(20, y);
		canvas.pointerReleased(20, y);
		waitText("pgLabel", "2");
		assertEquals(80, pg.getHeight());
	}

	/** Job 21: a page's scripts show, hide, swap, remove, move, focus, fire and set values of its widgets. */
	@Test
	public void scriptsChangeThePage() throws Exception {
		openFocused("/news/scripts", "sBox2");
		run("show(#sBox2,true);remove(#sBox3);move(#sValue,#sTarget);h(#sBox1,'Box 1')");
		waitText("sBox1", "Box 1");
		assertTrue(find("sBox2").isVisible() && find("sBox3") == null);
		BaseWidget target = find("sTarget"), value = find("sValue");
		assertEquals(target, value.parent);
		waitFor(() -> value.getAbsoluteX() > target.getAbsoluteX()
				&& find("sShow").getAbsoluteY() == target.getAbsoluteY() + target.getHeight());
		run("swap(#sBox1,#sBox2)");
		waitFor(() -> !find("sBox1").isVisible() && find("sBox2").isVisible());
		run("visible(#sBox1,true);show(#sBox2,false);fire(#sSetValue);focus(#sLast)");
		focus("sLast");
		assertTrue(find("sBox1").isVisible() && !find("sBox2").isVisible());
		waitText("sValue", "New value from value()");
	}

	/** The screen as painted, the part w covers. */
	static int[] shot(BaseWidget w) {
		Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
		canvas.paint(image.getGraphics());
		int[] pixels = new int[w.getWidth() * w.getHeight()];
		image.getRGB(pixels, 0, w.getWidth(), w.getAbsoluteX(), w.getAbsoluteY(), w.getWidth(), w.getHeight());
		return pixels;
	}

	static BitmapFont font(BaseWidget label, int block) {
		BaseWidget b = label.firstChild;
		for (int i = 0; i < block; i++) {
			b = b.nextSibling;
		}
		return ((TextBlock) b).getFont();
	}

	/** Job 22: bold/italic/underline runs, wrapping, styles from r://style and a "c" block, images, animation, marquee. */
	@Test
	public void styledTextImagesAnimationAndMarqueeShow() throws Exception {
		openFocused("/news/media", "mRich");
		BaseWidget rich = find("mRich");
		for (int i = 0; i < 4; i++) {
			assertEquals(BitmapFont.load(i == 3 ? 4 : i), font(rich, i));
		}
		assertTrue(rich.getHeight() >= 3 * font(rich, 0).getHeight());
		BaseWidget underlined = rich.firstChild.nextSibling.nextSibling.nextSibling;
		// the underline: a solid row under the run, longer than any stroke of a letter (once the page has slid in)
		waitFor(() -> {
			int[] runPixels = shot(underlined);
			StringBuilder rows = new StringBuilder();
			for (int i = 0; i < runPixels.length; i++) {
				rows.append(i % underlined.getWidth() == 0 ? "\n" : "").append((runPixels[i] & 0xFFFFFF) == 0 ? '#' : '.');
			}
			return rows.toString().contains("############");
		});
		assertEquals(BitmapFont.load(1), font(find("title"), 0));
		TextItem note = (TextItem) find("mNote");
		assertEquals(Integer.valueOf(0xFF0000), note.getColor());
		assertEquals(BitmapFont.load(2), note.getFont());
		assertEquals(Integer.valueOf(0x0000FF), ((TextItem) find("mInline")).getColor());
		AnimatedImage image = (AnimatedImage) find("mImg");
		assertEquals(48, waitFor(() -> image.getImage().getImage()).getWidth());
		// read once the image stands wholly on the screen
		waitFor(() -> Arrays.stream(shot(image)).distinct().count() > 2);
		AnimatedImage anim = (AnimatedImage) find("mAnim");
		// the frame list has six entries over four frames
		waitFor(() -> anim.frameCursor == 5);
		BaseWidget marquee = focus("mMarquee");
		int[] before = shot(marquee);
		waitFor(() -> !Arrays.equals(before, shot(marquee)));
		press(Canvas.DOWN);
		focus("mSlide");
		int[] still = shot(marquee);
		int next = anim.frameCursor;
		waitFor(() -> anim.frameCursor != next);
		assertTrue(Arrays.equals(still, shot(marquee)));
		// moved to another place on the page, the animation goes on there
		run("move(#mAnim,#mRich)");
		waitFor(() -> anim.parent == rich);
		int moved = anim.frameCursor;
		waitFor(() -> anim.frameCursor != moved);
	}

	/* The rules the jobs rest on */

	/** A widget whose own style holds the given key/value pairs. */
	static BaseWidget styled(Object... pairs) {
		BaseWidget w = new BaseWidget();
		Attributes a = new Attributes(new Selector(w.name));
		for (int i = 0; i < pairs.length; i += 2) {
			a.add(new Attribute((String) pairs[i], pairs[i + 1]));
		}
		w.setOwnStyle(a);
		return w;
	}

	/** Job 22's text runs: a first child wider than the row takes that row, inside the insets; a table's share of the width counts the insets once. */
	@Test
	public void layoutsPlaceAWideFirstChildOnTheFirstRowAndCountInsetsOnce() throws Exception {
		BaseWidget flow = styled("o", new FlowLayout(), "r", new Insets(2, 5, 2, 5), "t", new Spacing(4, 3));
		BaseWidget wide = styled("w", new Spacing(120, 10)), next = styled("w", new Spacing(30, 10));
		flow.appendChild(wide);
		flow.appendChild(next);
		flow.setBounds(0, 0, 110, 100);
		assertEquals("5,2 5,15", wide.offsetX + "," + wide.offsetY + " " + next.offsetX + "," + next.offsetY);
		BaseWidget table = styled("o", TableLayout.INSTANCE, "w", new Spacing(-128, 0), "r", new Insets(0, 10, 0, 10));
		assertEquals(120, table.measure(200).width);
	}

	/** Job 14: Cancel keeps the text; OK with the text unchanged runs no "au"; a value over "u" is cut. */
	@Test
	public void textBoxCancelOrUnchangedTextRunsNoScriptAndTheLimitCuts() throws Exception {
		EditableTextItem name = (EditableTextItem) openFocused("/news/form?name=Ann", "fName");
		focus("fName");
		press(Canvas.FIRE);
		answer(name, textBox(), "Zed", false);
		assertEquals("Ann", text("fName"));
		press(Canvas.FIRE);
		answer(name, textBox(), "Ann", true);
		press(Canvas.FIRE);
		TextBox box = textBox();
		assertEquals("Ann", box.getString());
		answer(name, box, "Ann", false);
		assertNull(text("fEcho"));
		run("value(#fName,'abcdefghijklmnopqrstuvwxyz')");
		waitText("fName", "abcdefghijklmnopqrst");
	}

	/** Job 16: a script's value selects without running "au"; an unknown value leaves nothing selected. */
	@Test
	public void choiceGroupValueFromAScriptRunsNoScript() throws Exception {
		openFocused("/news/form", "fSize");
		run("value(#fSize,'s')");
		waitFor(() -> "s".equals(find("fSize").getAttribute("v")));
		assertEquals(Boolean.TRUE, find("fSizes").getAttribute("s"));
		assertEquals(Boolean.FALSE, find("fSizem").getAttribute("s"));
		run("value(#fSize,'xl')");
		waitFor(() -> find("fSize").getAttribute("v") == null);
		assertEquals(Boolean.FALSE, find("fSizes").getAttribute("s"));
		assertNull(text("fSizeEcho"));
	}

	/** Job 20: no page turns past either end, and a swipe shorter than a third of the width turns none. */
	@Test
	public void pagedItemStopsAtItsEndsAndIgnoresShortSwipes() throws Exception {
		BaseWidget pg = openFocused("/news/archive", "pg");
		press(Canvas.LEFT);
		press(Canvas.RIGHT);
		press(Canvas.RIGHT);
		press(Canvas.RIGHT);
		waitText("pgLabel", "3");
		assertEquals("\u00ab3/3 ", clock());
		press(Canvas.LEFT);
		waitText("pgLabel", "2");
		int y = pg.getAbsoluteY() + 10;
		canvas.pointerPressed(100, y);
		canvas.pointerDragged(130, y);
		canvas.pointerReleased(130, y);
		canvas.pointerPressed(150, y);
		canvas.pointerDragged(50, y);
		canvas.pointerReleased(50, y);
		waitText("pgLabel", "3");
		assertNotNull(find("pageLink3"));
	}

	/** Jobs 11 and 13: a held key repeats until it is released. */
	@Test
	public void aHeldKeyRepeatsUntilReleased() throws Exception {
		openFocused("/news/list", "story5");
		focus("lAdd");
		int down = canvas.getKeyCode(Canvas.DOWN);
		canvas.keyPressed(down);
		waitFor(() -> focused() != null && String.valueOf(focused().tag).matches("story([3-9]|1[0-8])"));
		canvas.keyReleased(down);
		Object last = waitFor(() -> AppCanvas.pendingKeys(canvas).isEmpty() ? focused().tag : null);
		waitFor(() -> canvas.thumbWidth == -1);
		assertEquals(last, focused().tag);
	}

	/** Job 21: show() with two values shows when they are equal and focuses a tag given after them. */
	@Test
	public void showComparesTwoValuesAndFocusesATag() throws Exception {
		openFocused("/news/scripts", "sBox2");
		run("show(#sBox2,'a','a','sLast')");
		focus("sLast");
		assertTrue(find("sBox2").isVisible());
		run("show(#sBox1,#sBox2,'a','b')");
		waitFor(() -> !find("sBox1").isVisible() && !find("sBox2").isVisible());
	}
}
