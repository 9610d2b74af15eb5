package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartTest extends AppHarness {
	@Test
	public void startShowsTheStartPageWithItsFirstItemFocused() throws Exception {
		assertEquals("news", focused().tag);
		assertNotNull(AppController.getInstance().readCookie("CODE"));
	}
}
