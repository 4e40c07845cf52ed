/*
 * Runs ODataOfflineStore end to end against a StandInServer that is started before each test and
 * stopped after it. setUp calls globalInit, builds one store and registers a listener that appends
 * every callback to the shared events list as a string, so tests can compare exact call sequences.
 * options() builds open options for the running server with two defining requests, and open()
 * opens the store synchronously with them. After that, each test reads, changes, batches, flushes,
 * refreshes or removes the local store, then checks payloads, response codes and sometimes the
 * server's own data over plain HTTP.
 */
package com.sap.smp.client.odata.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sap.smp.client.httpc.HttpConversationManager;
import com.sap.smp.client.odata.ODataEntity;
import com.sap.smp.client.odata.ODataEntitySet;
import com.sap.smp.client.odata.ODataLink;
import com.sap.smp.client.odata.ODataLinkList;
import com.sap.smp.client.odata.ODataPayload;
import com.sap.smp.client.odata.ODataPropMap;
import com.sap.smp.client.odata.ODataProperty;
import com.sap.smp.client.odata.ODataRawValue;
import com.sap.smp.client.odata.ODataUploadMedia;
import com.sap.smp.client.odata.exception.ODataException;
import com.sap.smp.client.odata.impl.ODataEntityDefaultImpl;
import com.sap.smp.client.odata.impl.ODataPropertyDefaultImpl;
import com.sap.smp.client.odata.store.ODataRequestExecution;
import com.sap.smp.client.odata.store.ODataRequestParamSingle;
import com.sap.smp.client.odata.store.ODataResponse;
import com.sap.smp.client.odata.store.ODataResponseBatch;
import com.sap.smp.client.odata.store.ODataResponseBatchItem;
import com.sap.smp.client.odata.store.ODataResponseChangeSet;
import com.sap.smp.client.odata.store.ODataResponseSingle;
import com.sap.smp.client.odata.store.ODataStore;
import com.sap.smp.client.odata.store.impl.ODataRequestChangeSetDefaultImpl;
import com.sap.smp.client.odata.store.impl.ODataRequestParamBatchDefaultImpl;
import com.sap.smp.client.odata.store.impl.ODataRequestParamSingleDefaultImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubs.server.ODataService;
import stubs.server.StandInServer;

/** The offline store's jobs as an app runs them, on the native engine stand-in (robolectric.properties here). */
@RunWith(RobolectricTestRunner.class)
public class ODataOfflineStoreTest {
	/**
	 * Static and only ever incremented, so each options() call in the same JVM gets a different
	 * storeName (demo0, demo1, …) and never opens a database file left by an earlier test.
	 */
	private static int stores;
	/**
	 * Started with port 0 in setUp; options() reads the port actually in use back through
	 * server.port().
	 */
	private StandInServer server;
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * A CopyOnWriteArrayList, so the test thread can read the list while async open or flush
	 * callbacks still add to it; entries are state names, notification names, "finished",
	 * "flushed" or "failed " plus the exception's simple class name.
	 */
	private final List<String> events = new CopyOnWriteArrayList<>();
	/**
	 * One store per test; closeAndRemoveStore opens a second instance on the same options.
	 */
	private ODataOfflineStore store;

	@After
	public void stopServer() {
		server.stop();
	}

	@Before
	public void setUp() throws Exception {
		// Called before any store is constructed, and again for each test.
		ODataOfflineStore.globalInit();
		server = StandInServer.start(0);
		store = new ODataOfflineStore(context);
		// The listener is registered before any open call, so the first Opening state is captured;
		// each callback adds exactly one entry, which gives the ordered log the tests assert on.
		store.setOfflineStoreListener(new ODataOfflineStoreListener() {
			public void offlineStoreStateChanged(ODataOfflineStore s, ODataOfflineStoreState state) {
				events.add(state.name());
			}

			public void offlineStoreOpenFailed(ODataOfflineStore s, ODataException e) {
				events.add("failed " + e.getClass().getSimpleName());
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
		// The service root comes from the server, while host and port repeat its location
		// separately as strings.
		options.serviceRoot = server.url(ODataService.ROOT);
		options.host = "localhost";
		options.port = String.valueOf(server.port());
		// Post-increment: the first call yields demo0 and the next demo1.
		options.storeName = "demo" + stores++;
		// The name "suppliers" is the key that refreshDownloadsChangesOfTheService later passes to
		// refresh; the Photos request passes true as its third argument, the Suppliers request
		// false.
		options.addDefiningRequest("suppliers", "Suppliers?$expand=Products", false);
		options.addDefiningRequest("photos", "Photos", true);
		return options;
	}

	@Test
	public void openCreatesStoreWithDefiningRequests() throws Exception {
		store.openStoreSync(options());
		// Expected order for a brand-new store: Opening, Initializing, Populating and Downloading
		// before Open, with offlineStoreOpenFinished last. Reopening an existing store skips the
		// middle states, as closeAndRemoveStore shows.
		assertEquals(List.of("ODataOfflineStoreOpening", "ODataOfflineStoreInitializing", "ODataOfflineStorePopulating",
				"ODataOfflineStoreDownloading", "ODataOfflineStoreOpen", "finished"), events);
		assertTrue(store.getRequestQueueIsEmpty());
	}

	private ODataOfflineStoreOptions open() throws Exception {
		ODataOfflineStoreOptions options = options();
		store.openStoreSync(options);
		return options;
	}

	/**
	 * Assumes a single, non-batch response with an entity payload; any other payload type fails
	 * with ClassCastException.
	 */
	private static ODataEntity entity(ODataResponse response) {
		return (ODataEntity) ((ODataResponseSingle) response).getPayload();
	}

	private static Object value(ODataEntity entity, String name) {
		return entity.getProperties().get(name).getValue();
	}

	private static ODataEntity newEntity(String type, int id, String name) {
		ODataEntity e = new ODataEntityDefaultImpl("StandIn." + type);
		e.getProperties().put("ID", new ODataPropertyDefaultImpl("ID", id));
		e.getProperties().put("Name", new ODataPropertyDefaultImpl("Name", name));
		return e;
	}

	@Test
	public void openFailsOnNetworkErrorAfterOneRetry() throws Exception {
		ODataOfflineStoreOptions options = options();
		// Host and port stay valid; only the service path points where the server offers no
		// service.
		options.serviceRoot = server.url("/nothing/");
		// The JVM-wide cookie handler may be another sandbox's SAPCookieManager, which the manager can't migrate.
		java.net.CookieHandler.setDefault(null);
		// A real conversation manager is passed, so the open goes through HTTP.
		options.conversationManager = new HttpConversationManager(context);
		store.openStoreAsync(options);
		// openStoreAsync returns before the open ends, so the loop polls up to 100 times 100 ms,
		// about 10 seconds, for the "finished" entry.
		for (int i = 0; i < 100 && !events.contains("finished"); i++) {
			Thread.sleep(100);
		}
		assertEquals("finished", events.get(events.size() - 1));
		// The failure callback must come immediately before the finished callback.
		assertEquals("failed ODataNetworkException", events.get(events.size() - 2));
		// Two Opening states mean the store tried, failed, and tried exactly once more before
		// reporting the failure.
		assertEquals(2, Collections.frequency(events, "ODataOfflineStoreOpening"));
	}

	@Test
	public void readsLocally() throws Exception {
		open();
		// Answered from the local database that the defining request filled; the path matches that
		// request, including its $expand.
		ODataEntitySet suppliers = (ODataEntitySet) store.executeReadEntitySet("Suppliers?$expand=Products", null).getPayload();
		assertEquals(2, suppliers.getEntities().size());
		ODataEntity tools = suppliers.getEntities().get(0);
		assertEquals("StandIn.Supplier", tools.getEntityType());
		// A complex property comes back as an ODataPropMap keyed by field name.
		assertEquals("Walldorf", ((ODataPropMap) value(tools, "Address")).get("City").getValue());
		assertEquals(2, ((ODataEntitySet) tools.getNavigationProperty("Products").getNavigationContent()).getEntities().size());
		// Reading the first supplier back by entity confirms it is ID 1.
		assertEquals(1, value(entity(store.executeReadEntity(tools, null)), "ID"));
		assertEquals("Hammer", ((ODataProperty) store.executeReadPropertyPrimitive("Products(1)/Name", null).getPayload()).getValue());
		// A raw $value read returns the text form, so the price is compared as the string "12.50",
		// not as a number.
		assertEquals("12.50", ((ODataRawValue) store.executeReadPropertyRaw("Products(1)/Price/$value", null).getPayload()).getValue());
		assertEquals(2, ((ODataLinkList) store.executeReadLinkSet("Suppliers(1)/$links/Products", null).getPayload()).getLinks().size());
		assertEquals("Suppliers(1)", ((ODataLink) store.executeReadLink("Products(1)/$links/Supplier", null).getPayload()).getResourcePath());
	}

	@Test
	public void changesLocallyWithEtags() throws Exception {
		open();
		ODataEntity chisel = newEntity("Product", 6, "Chisel");
		// The value is built in a fixed zone and later compared as epoch milliseconds, so the
		// check holds in whatever zone the store returns it.
		Calendar summer = Calendar.getInstance(TimeZone.getTimeZone("Europe/Berlin"));
		summer.set(2024, Calendar.JULY, 1, 12, 0, 0);
		chisel.getProperties().put("ChangedAt", new ODataPropertyDefaultImpl("ChangedAt", summer));
		chisel = entity(store.executeCreateEntity(chisel, "Products", null));
		// An entity that exists only locally carries the islocal annotation, with value "yes", in
		// the Offline vocabulary namespace.
		assertEquals("yes", chisel.getAnnotation("com.sap.vocabularies.Offline.v1", "islocal"));
		chisel.getProperties().put("Name", new ODataPropertyDefaultImpl("Name", "Wood chisel"));
		// The patch changes the stored etag, so the chisel object kept here now holds an outdated
		// one.
		store.executePatchEntity(chisel, null);
		ODataEntity read = entity(store.executeReadEntity("Products(6)", null));
		assertEquals("Wood chisel", value(read, "Name"));
		assertEquals(summer.getTimeInMillis(), ((Calendar) value(read, "ChangedAt")).getTimeInMillis());
		// An update with that outdated etag is answered by the store with an Error payload and
		// code 412 instead of throwing.
		ODataResponseSingle stale = store.executeUpdateEntity(chisel, null);
		assertEquals(ODataPayload.Type.Error, stale.getPayloadType());
		assertEquals("412", stale.getHeaders().get(ODataResponse.Headers.Code));
		// A delete by path with an If-Match header that does not match also gets 412.
		assertEquals("412", store.executeDeleteEntity("Products(6)", null, Map.of("If-Match", "W/\"old\"")).getHeaders().get(ODataResponse.Headers.Code));
		// Deleting through the freshly read entity sends its current etag and goes through.
		store.executeDeleteEntity(read, null);
		// Expected product count once Products(6) has been added and deleted again.
		assertEquals(3, ((ODataEntitySet) store.executeReadEntitySet("Products", null).getPayload()).getEntities().size());
		// The local changes have not been flushed, so the queue is not empty.
		assertFalse(store.getRequestQueueIsEmpty());
	}

	@Test
	public void runsBatchOfReadsAndChangeSets() throws Exception {
		open();
		ODataRequestParamBatchDefaultImpl batch = new ODataRequestParamBatchDefaultImpl();
		ODataRequestParamSingleDefaultImpl read = new ODataRequestParamSingleDefaultImpl();
		read.setMode(ODataRequestParamSingle.Mode.Read);
		read.setResourcePath("Suppliers(2)");
		batch.add(read);
		ODataRequestChangeSetDefaultImpl changeSet = new ODataRequestChangeSetDefaultImpl();
		ODataRequestParamSingleDefaultImpl create = new ODataRequestParamSingleDefaultImpl();
		create.setMode(ODataRequestParamSingle.Mode.Create);
		create.setResourcePath("Products");
		create.setPayload(newEntity("Product", 7, "Rasp"));
		changeSet.add(create);
		batch.add(changeSet);
		// Responses keep the batch order: the single read first, then one change-set response.
		List<ODataResponseBatchItem> items = ((ODataResponseBatch) store.executeRequest(batch)).getResponses();
		assertEquals("Parts Ltd.", value(entity((ODataResponseSingle) items.get(0)), "Name"));
		ODataResponseSingle created = ((ODataResponseChangeSet) items.get(1)).getResponses().get(0);
		assertEquals("201", created.getHeaders().get(ODataResponse.Headers.Code));
	}

	@Test
	public void flushTellsErrorListenerOfRejectedRequests() throws Exception {
		open();
		List<ODataRequestExecution> failed = new CopyOnWriteArrayList<>();
		// Called once for each queued request that the server rejects during the flush.
		store.setRequestErrorListener((s, execution, exception) -> failed.add(execution));
		store.executeCreateEntity(newEntity("Product", 8, "File"), "Products", null);
		// A supplier created without an Address; the test expects this to be the only request the
		// server rejects.
		store.executeCreateEntity(newEntity("Supplier", 3, "No address"), "Suppliers", null);
		ODataEntity hammer = entity(store.executeReadEntity("Products(1)", null));
		hammer.getProperties().put("Name", new ODataPropertyDefaultImpl("Name", "Claw hammer"));
		store.executePatchEntity(hammer, null);
		ODataEntity saw = entity(store.executeReadEntity("Products(2)", null));
		saw.getProperties().put("Name", new ODataPropertyDefaultImpl("Name", "Hand saw"));
		store.executeUpdateEntity(saw, null);
		CountDownLatch done = new CountDownLatch(1);
		// The call returns at once. The latch is released in offlineStoreFlushFinished, and the
		// wait below is capped at 10 seconds.
		store.scheduleFlushQueuedRequests(new ODataOfflineStoreFlushListener() {
			public void offlineStoreFlushStarted(ODataOfflineStore s) {
			}

			public void offlineStoreFlushSucceeded(ODataOfflineStore s) {
				events.add("flushed");
			}

			public void offlineStoreFlushFailed(ODataOfflineStore s, ODataException e) {
			}

			public void offlineStoreFlushFinished(ODataOfflineStore s) {
				done.countDown();
			}
		});
		assertTrue(done.await(10, TimeUnit.SECONDS));
		// The flush still counts as succeeded even though one request was rejected.
		assertTrue(events.contains("flushed"));
		assertEquals(1, failed.size());
		// The instanceof check guards the cast; a request that is not single yields null, which
		// fails the assertion.
		assertEquals("Suppliers", failed.get(0).getRequest() instanceof ODataRequestParamSingle
				? ((ODataRequestParamSingle) failed.get(0).getRequest()).getResourcePath() : null);
		// The rejected request is expected to leave the queue as well.
		assertTrue(store.getRequestQueueIsEmpty());
		// Once uploaded, the created product no longer carries the islocal annotation.
		assertEquals(null, entity(store.executeReadEntity("Products(8)", null)).getAnnotation("com.sap.vocabularies.Offline.v1", "islocal"));
		// Reads the server directly, bypassing the store, to show that the patch and the update
		// both reached it.
		assertEquals("Claw hammer", new String(new URL(server.url(ODataService.ROOT + "Products(1)/Name/$value")).openStream().readAllBytes(), StandardCharsets.UTF_8));
		assertEquals("Hand saw", new String(new URL(server.url(ODataService.ROOT + "Products(2)/Name/$value")).openStream().readAllBytes(), StandardCharsets.UTF_8));
	}

	@Test
	public void refreshDownloadsChangesOfTheService() throws Exception {
		open();
		// Changes the supplier on the server without the store's knowledge: a POST tunnelled as
		// MERGE through X-HTTP-Method, with an Atom entry whose namespace declarations come from
		// ODataService.NSS.
		HttpURLConnection merge = (HttpURLConnection) new URL(server.url(ODataService.ROOT + "Suppliers(2)")).openConnection();
		merge.setRequestMethod("POST");
		merge.setRequestProperty("X-HTTP-Method", "MERGE");
		merge.setDoOutput(true);
		merge.getOutputStream().write(("<entry" + ODataService.NSS + "><m:properties><d:Name>Parts Group</d:Name></m:properties></entry>").getBytes(StandardCharsets.UTF_8));
		assertEquals(204, merge.getResponseCode());
		// Re-downloads only the data of the defining request named "suppliers", so the local read
		// below sees the new name.
		store.refresh("suppliers");
		assertEquals("Parts Group", value(entity(store.executeReadEntity("Suppliers(2)", null)), "Name"));
	}

	@Test
	public void closeAndRemoveStore() throws Exception {
		ODataOfflineStoreOptions options = open();
		// The create stays queued when the store is closed without a flush.
		store.executeCreateEntity(newEntity("Product", 9, "Clamp"), "Products", null);
		store.closeStore();
		// After closeStore, any request throws an ODataException whose cause is an
		// ODataOfflineException with code STORE_PREVIOUSLY_CLOSED.
		assertEquals("STORE_PREVIOUSLY_CLOSED", ((ODataOfflineException) assertThrows(ODataException.class,
				() -> store.executeReadEntitySet("Products", null)).getCause()).getCode());
		ODataOfflineStore again = new ODataOfflineStore(context);
		// Reusing the first store's listener keeps the events log running.
		again.setOfflineStoreListener(store.getOfflineStoreListener());
		events.clear();
		again.openStoreSync(options);
		// Reopening the existing database skips initializing, populating and downloading;
		// PendingFlush reports the unflushed create kept from before the close.
		assertEquals(List.of("ODataOfflineStoreOpening", "ODataOfflineStoreOpen", "ODataOfflineStorePendingFlush", "finished"), events);
		assertEquals("Clamp", value(entity(again.executeReadEntity("Products(9)", null)), "Name"));
		again.closeStore();
		// The store file is storeName plus ".udb" in the app's files directory.
		File file = new File(context.getFilesDir(), options.storeName + ".udb");
		assertTrue(file.exists());
		// Called after both instances are closed; afterwards the file no longer exists.
		ODataOfflineStore.removeStore(context, options);
		assertFalse(file.exists());
	}

	@Test
	public void mediaDownloadUploadAndStreamRequests() throws Exception {
		open();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The bytes are checked right after this call, so the callback must run before
		// executeMediaDownload returns. try-with-resources closes the stream, and any IOException
		// becomes an AssertionError.
		store.executeMediaDownload(new URL(server.url(ODataService.ROOT + "Photos(1)/$value")), result -> {
			assertNotNull(result.getETag());
			try (InputStream in = result.getInputStream()) {
				in.transferTo(bytes);
			} catch (IOException e) {
				throw new AssertionError(e);
			}
		});
		assertEquals("PNG-BYTES-OF-THE-LOGO", bytes.toString("UTF-8"));
		ODataRequestParamSingleDefaultImpl upload = new ODataRequestParamSingleDefaultImpl();
		upload.setMode(ODataRequestParamSingle.Mode.Create);
		upload.setResourcePath("Photos");
		// The payload is media, not an entity: the store is given a byte stream and a content type
		// and returns the created Photo entity.
		upload.setPayload(new ODataUploadMedia() {
			public InputStream getInputStream() {
				return new ByteArrayInputStream("moon".getBytes(StandardCharsets.UTF_8));
			}

			public String getContentType() {
				return "text/plain";
			}
		});
		ODataEntity photo = entity(store.executeRequest(upload));
		assertEquals("text/plain", photo.getMediaContentType());
		File file = new File(context.getFilesDir(), "note.txt");
		Files.write(file.toPath(), "note".getBytes(StandardCharsets.UTF_8));
		// The file's content is queued as an upload to Photos and is sent by the flush below.
		store.registerStreamRequest(file.getPath(), "Photos");
		store.flushQueuedRequests();
		// The test expects the uploaded file to become Photos(3) on the server.
		assertEquals("note", new String(new URL(server.url(ODataService.ROOT + "Photos(3)/$value")).openStream().readAllBytes(), StandardCharsets.UTF_8));
		// The photo created earlier through executeRequest is no longer local after the flush.
		assertEquals(null, entity(store.executeReadEntity(photo, null)).getAnnotation("com.sap.vocabularies.Offline.v1", "islocal"));
		// Unregistering the path after the flush throws an ODataException.
		assertThrows(ODataException.class, () -> store.unregisterStreamRequest(file.getPath()));
	}

	@Test
	public void metadataAndHelpers() throws Exception {
		open();
		assertEquals("Edm.DateTime", store.getMetadata().getMetaEntity("StandIn.Product").getProperty("ReleaseDate").getTypeName());
		assertEquals("StandIn.Types.Address", store.getMetadata().getMetaEntity("StandIn.Supplier").getProperty("Address").getTypeName());
		// PropMode.All fills in every property the metadata declares for the type and returns the
		// entity.
		ODataEntity entity = store.allocateProperties(new ODataEntityDefaultImpl("StandIn.Supplier"), ODataStore.PropMode.All);
		assertTrue(entity.getProperties().keySet().containsAll(List.of("ID", "Name", "Address")));
		assertNotNull(store.allocateNavigationProperties(entity).getNavigationProperty("Products"));
		assertEquals("StandIn.Supplier", store.determineEntityType("Suppliers(1)"));
		assertEquals("Products", store.determineEntitySet("Suppliers(1)/Products"));
		// A path that ends at a property name is classified as a Property read.
		assertEquals(ODataPayload.Type.Property, store.determineODataType("Suppliers(1)/Name", ODataRequestParamSingle.Mode.Read));
	}
}
