package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends AppHarness {
	@Test
	public void startShowsTheStartPageWithItsFirstItemFocused() throws Exception {
		final BaseWidget news = focused();
		assertEquals("news", news.tag);
		// r://style: the focused link takes a:hover's background, the others have none
		waitFor(() -> Constants.COLOR1.equals(news.getBackgroundColor()));
		assertNull(find("form").getBackgroundColor());
		// r://l0, and the default settings as there is no record 5 yet
		assertEquals("Cannot open: ", Constants.errorPrefix);
		assertTrue(AppController.effectsOn);
		// CODE: width, height and a random seed in hex, split by the first character of x-v; kept in record 3
		String code = AppController.getInstance().readCookie("CODE");
		assertNotNull(code);
		assertTrue(code, code.matches(Integer.toHexString(canvas.getWidth()) + "v" + Integer.toHexString(canvas.getHeight()) + "v[0-9a-f]+"));
		assertTrue(new String(DelimitedTokenizer.loadRecord((byte)3), "ISO-8859-1").contains(code));
	}
}
