package com.sap.smp.client.odata.offline;

/**
 * A defining request of an offline store: a name, the resource path whose data the store
 * downloads, and whether the media streams of its entities are downloaded too.
 */
public class DefiningRequest {
	private final String name;
	private final String url;
	private final boolean retrieveStreams;

	public DefiningRequest(String name, String url, boolean retrieveStreams) {
		this.name = name;
		this.url = url;
		this.retrieveStreams = retrieveStreams;
	}

	public String getName() {
		return name;
	}

	public String getURL() {
		return url;
	}

	public boolean getRetrieveStreams() {
		return retrieveStreams;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof DefiningRequest)) {
			return false;
		}
		DefiningRequest d = (DefiningRequest) o;
		return name.equals(d.name) && url.equals(d.url) && retrieveStreams == d.retrieveStreams;
	}

	@Override
	public int hashCode() {
		return (name.hashCode() * 31 + url.hashCode()) * 31 + (retrieveStreams ? 1 : 0);
	}
}
