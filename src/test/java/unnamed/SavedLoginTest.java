package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static unnamed.DialogTest.fire;
import static unnamed.DialogTest.open;
import static unnamed.DialogTest.top;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

import server.StandInServer;
import server.StandInServer.Packet;

/**
 * Job 31 with a saved route (record 2), which the app reads once, at the first login request, so
 * it has an app of its own.
 */
public class SavedLoginTest extends AppHarness {
	@BeforeClass
	public static void saveRoute() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.write(2);
		out.writeUTF(StandInServer.LOGIN_SOURCE);
		out.writeUTF("bob");
		out.writeUTF("abcd");
		out.writeUTF("");
		DelimitedTokenizer.saveRecord((byte) 2, bytes.toByteArray());
	}

	/** A saved route answers a type 13 at once; type 4 fetches its http url first and sends what came back. */
	@Test
	public void savedRouteAnswersAtOnceWithTheFetchedPage() throws Exception {
		open("/news/services", "svLogin4");
		fire("svLogin4");
		Packet p = server.await(x -> x.type == 13, 5000);
		assertEquals("bob", p.url);
		assertEquals("status 200", p.target);
		assertEquals("welcome bob", p.strings.get(p.strings.size() - 1));
		assertNull(top());
	}
}
