package jalvelix.taskdefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

/**
 * The endpoint rules: the normalised form and the rejected forms.
 */
public class HttpEndPointTest {
	
	@Test
	public void normalisesPortContextPathAndHostname() {
		assertEquals("http://localhost:80/", new HttpEndPoint("http://localhost").toString());
		assertEquals("https://example.org:443/app/",
			new HttpEndPoint("https://example.org/app").toString());
		assertEquals("http://xn--bcher-kva.example:8080/app/",
			new HttpEndPoint("http://b\u00fccher.example:8080/app/").toString());
	}
	
	@Test
	public void rejectsWhatIsNoServiceEndpoint() {
		final String[] endpoints = {
			"http://localhost/?a=b",
			"http://localhost/#top",
			"http://user:secret@localhost/",
			"http://localhost/app/index.html",
			"http://localhost//",
			"ftp://localhost/",
			"http://bad_host/",
		};
		for ( String endpoint : endpoints ) {
			try {
				new HttpEndPoint(endpoint);
				fail("accepted " + endpoint);
			}
			catch (final IllegalArgumentException expected) {
			}
		}
	}
}
