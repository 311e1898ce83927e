package jalvelix.taskdefs;

import java.net.IDN;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Encodes a valid HTTP or HTTPS service endpoint URL.
 * <ul>
 * <li><em>Requires a hostname.</em>
 * <li><em>Optional port:</em> 0...65535 inclusive.
 * <li><em>Optional context path.</em>
 * </ul>
 */
public final class HttpEndPoint {
	
	/* Classic HTTP hostname string validation pattern; hostnames are case-insensitive */
	private static final Pattern CLASSIC_HOSTNAME_PATTERN = Pattern.compile(
		"^(([-a-z0-9]+\\.)*)?([-a-z0-9]+)$", Pattern.CASE_INSENSITIVE);
	
	/**
	 * Rebuilt from the checked parts, so its port is never -1 and its path equals _basePath.
	 */
	private final URL _url;
	private final String _basePath;
	
	HttpEndPoint(final String endpoint) {
		if (endpoint == null || endpoint.isEmpty()) {
			throw new IllegalArgumentException("Endpoint undefined.");
		}
		final URL url = toIdnUrl(endpoint);
		
		if (url.getQuery() != null) {
			throw new IllegalArgumentException(
				"Invalid endpoint (query string disallowed): " + endpoint);
		}
		if (url.getRef() != null) {
			throw new IllegalArgumentException(
				"Invalid endpoint (anchor disallowed): " + endpoint);
		}
		if (url.getUserInfo() != null) {
			throw new IllegalArgumentException(
				"Invalid endpoint (user info disallowed): " + endpoint);
		}
		final String protocol = url.getProtocol();
		final String hostName = url.getHost();
		
		int hostPort = url.getPort();
		String basePath = url.getPath();
		
		if (!"http".equals(protocol) && !"https".equals(protocol)) {
			throw new IllegalArgumentException("Unsupported protocol: " + protocol);
		}
		if (hostPort < 0 || hostPort > 65535) {
			hostPort = "https".equals(protocol)
				? 443
				: 80;
		}
		final int pathLength = basePath.length();
		// require "/" or start of context path
		if (pathLength > 0) {
			if ('/' != basePath.charAt(0)) {
				throw new IllegalArgumentException(
					"Expected \"/\" at start of endpoint path.");
			}
			// Traced: "/app" has no second slash and becomes "/app/"; "/app/" has its second slash
			// at the last index and is kept; "/app/x" is rejected; "//" has its second slash at
			// index 1, which is the empty-segment case.
			if (pathLength > 1) {
				// allow a single context path segment only
				final int nextSlashAt = basePath.indexOf('/', 1);
				if (nextSlashAt > 0) {
					if (nextSlashAt < pathLength - 1) {
						throw new IllegalArgumentException(
							"Invalid endpoint (context path should not contain subdirectories or files): " + endpoint);
					}
					if (nextSlashAt == 1) {
						throw new IllegalArgumentException(
							"Invalid endpoint (empty context path): "  + endpoint);
					}
				}
				else {
					// require "/" at end of context path
					basePath = basePath + '/';
				}
			}
		}
		else {
			basePath = "/";
		}
		try {
			_url = new URL(protocol, hostName, hostPort, basePath);
		}
		catch (final MalformedURLException e) {
			throw new IllegalArgumentException(String.format(
				"Failed to normalize endpoint: %s://%s:%s%s",
				protocol, hostName, hostPort, basePath), e);
		}
		_basePath = basePath;
	}
	
	/** @return A valid {@link URL}. */
	private static URL toIdnUrl(final String endPointUrl) {
		assert endPointUrl != null;
		
		/* Match, validate and replace the host part of a URL */
		final Pattern hostNamePattern = Pattern.compile(
			"^[a-z]+://([^:/]+).*$");
		String urlString = endPointUrl;
		// Only a lowercase scheme matches, and the captured host runs up to the first ':' or '/',
		// so any port or path stays outside the group.
		final Matcher matcher = hostNamePattern.matcher(urlString);
		if (!matcher.matches()) {
			throw new IllegalArgumentException(
				"Connector must be a URL with a valid hostname, was: " + endPointUrl);
		}
		final String hostName = matcher.group(1);
		final int hostNameStartAt = matcher.start(1);
		final int hostNameEndAt = matcher.end(1);
		// maximum hostname length
		if (hostName.length() > 253) {
			throw new IllegalArgumentException("Hostname is too long");
		}
		String verified;
		try {
			// Strict STD3 rules are tried first; if they reject the name, the lenient conversion
			// runs, and an exception from that one reaches the caller.
			verified = IDN.toASCII(hostName, IDN.USE_STD3_ASCII_RULES);
		}
		catch (final IllegalArgumentException ignored) {
			verified = IDN.toASCII(hostName);
		}
		// Equal lengths are taken to mean no conversion took place, so the ASCII name must then be
		// dot-separated, non-empty labels of letters, digits and hyphens.
		if (verified.length() == hostName.length()) {
			if (!CLASSIC_HOSTNAME_PATTERN.matcher(verified).matches()) {
				throw new IllegalArgumentException(String.format(
					"Hostname \"%s\" appears to be invalid.", verified));
			}
		}
		else {
			// INTERNATIONALISATION
			final StringBuilder endPointUrlBuilder = new StringBuilder(
				endPointUrl.length() - hostName.length() + verified.length());
			// <protocol>://
			endPointUrlBuilder.append(endPointUrl.substring(
				0, hostNameStartAt));
			// <hostname>
			endPointUrlBuilder.append(verified);
			// <path>
			if (hostNameEndAt > hostNameStartAt && hostNameEndAt < endPointUrl.length()) {
				// The remainder holds any port and path, and it is appended only when text follows
				// the host.
				endPointUrlBuilder.append(endPointUrl.substring(hostNameEndAt));
			}
			urlString = endPointUrlBuilder.toString();
		}
		try {
			return new URL(urlString);
		}
		catch (final MalformedURLException malformed) {
			throw new IllegalArgumentException(
				"Invalid endpoint (malformed): " + urlString, malformed);
		}
	}
	
	public String getProtocol() {
		return _url.getProtocol();
	}
	
	public String getHostName() {
		return _url.getHost();
	}
	
	public int getHostPort() {
		return _url.getPort();
	}
	
	public String getBasePath() {
		return _basePath;
	}
	
	public int hashCode() {
		return _url.hashCode();
	}
	
	public boolean equals(final Object obj) {
		if (obj == this) {
			return true;
		}
		if (!(obj instanceof HttpEndPoint)) {
			return false;
		}
		final HttpEndPoint x = (HttpEndPoint)obj;
		return
			getProtocol().equals(x.getProtocol())
			&& getHostName().equals(x.getHostName())
			&& getHostPort() == x.getHostPort()
			&& getBasePath().equals(x.getBasePath());
	}
	
	/**
	 * Returns null for a null endpoint instead of throwing.
	 */
	static String toString(final HttpEndPoint endPoint) {
		return endPoint != null
			? String.format("%s://%s:%d%s",
				endPoint.getProtocol(), endPoint.getHostName(),
				endPoint.getHostPort(), endPoint.getBasePath())
			: null;
	}
	
	public String toString() {
		// Falls back to the identity string if building the formatted text throws.
		try {
			return toString(this);
		}
		catch (final RuntimeException ignored) {
			return super.toString();
		}
	}
}
