/*
 * Launches with no server extra and checks that the bundled server data alone starts the game at
 * 270x584. The runtime's first line reports the data by its byte count.
 */
package vn.prinonix.diemky;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

/** Job 3, run apart with a resource apk whose assets hold a test server.dat (8 arbitrary bytes). */
public class BundledServerTest extends Host {
	@Test public void bundledBlobStartsGameWithoutServerAddress() {
		MainActivity a = launch(null);
		List<String> got = runtime();
		assertEquals("serverEnc 8 bytes", got.get(0));
		assertTrue(MainActivity.encOk && MainActivity.started);
		// No "server " line may appear, because the runtime gets no address when the bundled data
		// is used.
		assertTrue(got.stream().noneMatch(l -> l.startsWith("server ")));
		assertTrue(got.stream().anyMatch(l -> l.startsWith("start 270x584 ")));
		assertEquals(270, a.view.frame.getWidth());
	}
}
