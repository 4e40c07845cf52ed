/*
 * Routes Java HTTP cookie handling into Android's WebKit cookie store, so Java networking and
 * WebViews share one cookie jar. A single lazily created instance serves both directions. On
 * responses, put picks out Set-Cookie headers, parses each, checks the current policy and writes
 * accepted cookies to WebKit. On requests, get returns whatever WebKit holds for the URI as one
 * Cookie header. The nested store adapter funnels CookieStore calls into the same WebKit store,
 * and a per-thread flag can turn response handling off for just the calling thread.
 */
package com.sap.smp.client.httpc;

import android.util.Log;

import java.io.IOException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SAPCookieManager extends CookieManager {

	/**
	 * Every thread starts out accepting cookies; setAcceptingCookies changes the flag only for the
	 * thread that calls it.
	 */
	private final ThreadLocal<Boolean> acceptingCookies = new ThreadLocal<Boolean>() {
		protected Boolean initialValue() {
			return Boolean.TRUE;
		}

	};
	private CookiePolicy policy;
	private boolean forceOverride = true;

	private final CookieStoreProxy store;

	/**
	 * The holder class is loaded only on the first getInstance call, so the instance is built
	 * lazily and once, through JVM class initialisation.
	 */
	private static class SingletonHolder {
		private static SAPCookieManager instance = new SAPCookieManager();

	}

	public static SAPCookieManager getInstance() {
		return SingletonHolder.instance;
	}

	private SAPCookieManager() {
		super();
		policy = CookiePolicy.ACCEPT_ALL;
		store = new CookieStoreProxy();
		// remove session cookies
		android.webkit.CookieManager.getInstance().removeSessionCookie();
	}
	
	
		
	public boolean isForceOverride() {
		return forceOverride;
	}

	public void setForceOverride(boolean forceOverride) {
		this.forceOverride = forceOverride;
	}

	void setAcceptingCookies(boolean accept) {
		acceptingCookies.set(accept);
	}

	public void setPolicy(CookiePolicy newPolicy) {
		// Null is ignored, so policy is never null when acceptAndStore dereferences it.
		if (newPolicy != null) this.policy = newPolicy;
	}

	@Override
	public CookieStore getCookieStore() {
		return store;
	}
	
	@Override
	public Map<String, List<String>> get(URI uri, Map<String, List<String>> requestHeaders) throws IOException {
		Map<String, List<String>> result = new HashMap<String, List<String>>();
		List<String> cookieList = new ArrayList<String>();
		result.put("Cookie", cookieList);
		
		android.webkit.CookieManager theManager = android.webkit.CookieManager.getInstance();
		// remove expired cookies from manager
		theManager.removeExpiredCookie();
		String cookiesString = theManager.getCookie(uri.toString());
		if (cookiesString != null)
			cookieList.add(cookiesString.trim());
		return Collections.unmodifiableMap(result);
	}

	@Override
	public void put(URI uri, Map<String, List<String>> responseHeaders) {
		// Acceptance is checked once for the whole response, before any header is looked at.
		if (acceptingCookies.get()) {
			// header names are case-insensitive ("Set-cookie", HTTP/2's "set-cookie")
			for (Map.Entry<String, List<String>> header : responseHeaders.entrySet()) {
				if ("Set-Cookie".equalsIgnoreCase(header.getKey())) {
					putIntoWebkitStore(uri, header.getValue());
				}
			}
		}
	}

	private void putIntoWebkitStore(URI uri, List<String> cookies) {
		if (cookies == null)
			return;
		for (String string : cookies) {
			List<HttpCookie> httpCookies;
			try {
				httpCookies = HttpCookie.parse(string);
			} catch (IllegalArgumentException e) {
				Log.e("com.sap.smp.http", "Cannot place malformed cookie into webkit store: " + string);
				continue;
			}
			for (HttpCookie httpCookie : httpCookies) {
				// The original header text is stored rather than a rebuilt one, so attributes that
				// cookieToString does not emit, such as HttpOnly or Expires, reach WebKit intact.
				acceptAndStore(uri, httpCookie, string);
			}
		}
	}
	
	private void acceptAndStore(URI uri, HttpCookie cookie, String valueForStore) {
		if (policy.shouldAccept(uri, cookie)) {
			if (valueForStore != null) {
				android.webkit.CookieManager.getInstance().setCookie(uri.toString(), valueForStore);
			} else {
				android.webkit.CookieManager.getInstance().setCookie(uri.toString(), cookieToString(cookie));
			}
		}
	}

	/**
	 * Used only for cookies added through the store adapter. For example, name sid, value 42 and
	 * path "/" give "sid=42; Path=/". A max age of -1, the session-cookie default, adds no Max-Age
	 * attribute.
	 */
	private static String cookieToString(HttpCookie cookie) {
		StringBuilder sb = new StringBuilder();
		sb.append(cookie.getName()).append('=').append(cookie.getValue());
		String domain = cookie.getDomain();
		if (domain != null) {
			sb.append("; Domain=").append(domain);
		}
		String path = cookie.getPath();
		if (path != null) {
			sb.append("; Path=").append(path);
		}
		long maxAge = cookie.getMaxAge();
		if (maxAge > -1) {
			sb.append("; Max-Age=").append(maxAge);
		}
		if (cookie.getSecure()) {
			sb.append("; Secure");
		}
		return sb.toString();
	}

	
	
	private class CookieStoreProxy implements CookieStore {

		@Override
		public void add(URI uri, HttpCookie cookie) {
			acceptAndStore(uri, cookie, null);
		}

		@Override
		public List<HttpCookie> get(URI uri) {
			List<HttpCookie> result = new ArrayList<HttpCookie>();
			try {
				// WebKit returns only name=value pairs, so "a=1; b=2" is split into "a=1" and "
				// b=2". Each parsed cookie carries no domain, path or expiry.
				List<String> cookieStrings  = SAPCookieManager.this.get(uri, null).get("Cookie");
				for (String cookieString : cookieStrings) {
					for (String cookieItem : cookieString.split(";")) {
						try {
							List<HttpCookie> httpCookies = HttpCookie.parse(cookieItem);
							result.addAll(httpCookies);
						} catch (IllegalArgumentException e) {
							Log.e("com.sap.smp.http", "Ignoring malformed cookie string: " + cookieItem);
						}
					}
				}
	        } catch (IOException e) {
	        	Log.w("com.sap.smp.http", "Could not get cookies from WebKit cookie store. Ignoring.", e);
	        	//result currently is an empty list, which we return
	        }
			return result;
		}

		@Override
		public List<HttpCookie> getCookies() {
			throw new UnsupportedOperationException();
		}

		@Override
		public List<URI> getURIs() {
			throw new UnsupportedOperationException();
		}

		@Override
		public boolean remove(URI uri, HttpCookie cookie) {
			throw new UnsupportedOperationException();
		}

		@SuppressWarnings("deprecation")
		@Override
		public boolean removeAll() {
			android.webkit.CookieManager theManager = android.webkit.CookieManager.getInstance();
			// Gives true only when cookies existed before and none remain afterwards; with an
			// empty store it gives false.
			boolean result = theManager.hasCookies();
			theManager.removeAllCookie();
			// returns whether the presence of stored cookies changed during this call
			return result != theManager.hasCookies();
		}

	}



}
