package com.sap.smp.client.odata.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sap.smp.client.odata.exception.ODataException;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.server.OfflineODataPart;
import stubs.server.StandInServer;

/** The offline store's jobs as an app runs them, on the native engine stand-in (robolectric.properties here). */
@RunWith(RobolectricTestRunner.class)
public class ODataOfflineStoreTest {
	private static StandInServer server;
	private final Context context = RuntimeEnvironment.getApplication();
	private final List<String> events = new CopyOnWriteArrayList<>();
	private ODataOfflineStore store;

	@BeforeClass
	public static void startServer() throws Exception {
		server = StandInServer.start(0);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void setUp() throws Exception {
		ODataOfflineStore.globalInit();
		new OfflineODataPart().register(server);
		store = new ODataOfflineStore(context);
		store.setOfflineStoreListener(new ODataOfflineStoreListener() {
			public void offlineStoreStateChanged(ODataOfflineStore s, ODataOfflineStoreState state) {
				events.add(state.name());
			}

			public void offlineStoreOpenFailed(ODataOfflineStore s, ODataException e) {
				events.add("failed " + e.getMessage());
			}

			public void offlineStoreOpenFinished(ODataOfflineStore s) {
				events.add("finished");
			}

			public void offlineStoreNotification(ODataOfflineStore s, ODataOfflineStoreNotification n) {
				events.add(n.name());
			}
		});
	}

	private ODataOfflineStoreOptions options() throws ODataException {
		ODataOfflineStoreOptions options = new ODataOfflineStoreOptions();
		options.serviceRoot = server.url(OfflineODataPart.ROOT);
		options.host = "localhost";
		options.port = String.valueOf(server.port());
		options.storeName = "demo";
		options.addDefiningRequest("customers", "Customers?$expand=Orders", false);
		options.addDefiningRequest("photos", "Photos", true);
		return options;
	}

	@Test
	public void globalSetUpAndVersion() {
		assertNotNull(ODataOfflineStore.libraryVersion());
	}

	@Test
	public void openCreatesStoreWithDefiningRequests() throws Exception {
		store.openStoreSync(options());
		assertEquals(List.of("ODataOfflineStoreOpening", "ODataOfflineStoreInitializing", "ODataOfflineStorePopulating",
				"ODataOfflineStoreDownloading", "ODataOfflineStoreOpen", "finished"), events);
		assertTrue(store.getRequestQueueIsEmpty());
	}
}
