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
import com.sap.smp.client.odata.exception.ODataException;
import com.sap.smp.client.odata.impl.ODataEntityDefaultImpl;
import com.sap.smp.client.odata.impl.ODataPropertyDefaultImpl;
import com.sap.smp.client.odata.impl.ODataUploadMediaDefaultImpl;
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

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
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

import stubs.server.OfflineODataPart;
import stubs.server.StandInServer;

/** The offline store's jobs as an app runs them, on the native engine stand-in (robolectric.properties here). */
@RunWith(RobolectricTestRunner.class)
public class ODataOfflineStoreTest {
	private static StandInServer server;
	private static int stores;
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
		options.serviceRoot = server.url(OfflineODataPart.ROOT);
		options.host = "localhost";
		options.port = String.valueOf(server.port());
		options.storeName = "demo" + stores++;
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

	private ODataOfflineStoreOptions open() throws Exception {
		ODataOfflineStoreOptions options = options();
		store.openStoreSync(options);
		return options;
	}

	private static ODataEntity entity(ODataResponse response) {
		return (ODataEntity) ((ODataResponseSingle) response).getPayload();
	}

	private static Object value(ODataEntity entity, String name) {
		return entity.getProperties().get(name).getValue();
	}

	private static ODataEntity customer(String id, String name) {
		ODataEntity c = new ODataEntityDefaultImpl("OfflineDemo.Customer");
		c.getProperties().put("ID", new ODataPropertyDefaultImpl("ID", id));
		c.getProperties().put("Name", new ODataPropertyDefaultImpl("Name", name));
		return c;
	}

	@Test
	public void openFailsOnNetworkErrorAfterOneRetry() throws Exception {
		ODataOfflineStoreOptions options = options();
		options.serviceRoot = server.url("/nothing/");
		// The JVM-wide cookie handler may be another sandbox's SAPCookieManager, which the manager can't migrate.
		java.net.CookieHandler.setDefault(null);
		options.conversationManager = new HttpConversationManager(context);
		store.openStoreAsync(options);
		for (int i = 0; i < 100 && !events.contains("finished"); i++) {
			Thread.sleep(100);
		}
		assertEquals("finished", events.get(events.size() - 1));
		assertEquals("failed ODataNetworkException", events.get(events.size() - 2));
		assertEquals(2, Collections.frequency(events, "ODataOfflineStoreOpening"));
	}

	@Test
	public void readsLocally() throws Exception {
		open();
		ODataEntitySet customers = (ODataEntitySet) store.executeReadEntitySet("Customers?$expand=Orders", null).getPayload();
		assertEquals(2, customers.getEntities().size());
		ODataEntity alice = customers.getEntities().get(0);
		assertEquals("OfflineDemo.Customer", alice.getEntityType());
		assertEquals("Walldorf", ((ODataPropMap) value(alice, "Address")).get("City").getValue());
		assertEquals(2, ((ODataEntitySet) alice.getNavigationProperty("Orders").getNavigationContent()).getEntities().size());
		assertEquals(30, value(entity(store.executeReadEntity(alice, null)), "Age"));
		assertEquals("Alice", ((ODataProperty) store.executeReadPropertyPrimitive("Customers('C1')/Name", null).getPayload()).getValue());
		assertEquals("30", ((ODataRawValue) store.executeReadPropertyRaw("Customers('C1')/Age/$value", null).getPayload()).getValue());
		assertEquals(2, ((ODataLinkList) store.executeReadLinkSet("Customers('C1')/$links/Orders", null).getPayload()).getLinks().size());
		assertEquals("Customers('C1')", ((ODataLink) store.executeReadLink("Orders(1)/$links/Customer", null).getPayload()).getResourcePath());
	}

	@Test
	public void changesLocallyWithEtags() throws Exception {
		open();
		ODataEntity carol = customer("C3", "Carol");
		Calendar summer = Calendar.getInstance(TimeZone.getTimeZone("Europe/Berlin"));
		summer.set(2024, Calendar.JULY, 1, 12, 0, 0);
		carol.getProperties().put("Changed", new ODataPropertyDefaultImpl("Changed", summer));
		carol = entity(store.executeCreateEntity(carol, "Customers", null));
		assertEquals("yes", carol.getAnnotation("com.sap.vocabularies.Offline.v1", "islocal"));
		carol.getProperties().put("Name", new ODataPropertyDefaultImpl("Name", "Caroline"));
		store.executePatchEntity(carol, null);
		ODataEntity read = entity(store.executeReadEntity("Customers('C3')", null));
		assertEquals("Caroline", value(read, "Name"));
		assertEquals(summer.getTimeInMillis(), ((Calendar) value(read, "Changed")).getTimeInMillis());
		ODataResponseSingle stale = store.executeUpdateEntity(carol, null);
		assertEquals(ODataPayload.Type.Error, stale.getPayloadType());
		assertEquals("412", stale.getHeaders().get(ODataResponse.Headers.Code));
		assertEquals("412", store.executeDeleteEntity("Customers('C3')", null, Map.of("If-Match", "W/\"old\"")).getHeaders().get(ODataResponse.Headers.Code));
		store.executeDeleteEntity(read, null);
		assertEquals(2, ((ODataEntitySet) store.executeReadEntitySet("Customers", null).getPayload()).getEntities().size());
		assertFalse(store.getRequestQueueIsEmpty());
	}

	@Test
	public void runsBatchOfReadsAndChangeSets() throws Exception {
		open();
		ODataRequestParamBatchDefaultImpl batch = new ODataRequestParamBatchDefaultImpl();
		ODataRequestParamSingleDefaultImpl read = new ODataRequestParamSingleDefaultImpl();
		read.setMode(ODataRequestParamSingle.Mode.Read);
		read.setResourcePath("Customers('C2')");
		batch.add(read);
		ODataRequestChangeSetDefaultImpl changeSet = new ODataRequestChangeSetDefaultImpl();
		ODataRequestParamSingleDefaultImpl create = new ODataRequestParamSingleDefaultImpl();
		create.setMode(ODataRequestParamSingle.Mode.Create);
		create.setResourcePath("Customers");
		create.setPayload(customer("C4", "Dave"));
		changeSet.add(create);
		batch.add(changeSet);
		List<ODataResponseBatchItem> items = ((ODataResponseBatch) store.executeRequest(batch)).getResponses();
		assertEquals("Bob", value(entity((ODataResponseSingle) items.get(0)), "Name"));
		ODataResponseSingle created = ((ODataResponseChangeSet) items.get(1)).getResponses().get(0);
		assertEquals("201", created.getHeaders().get(ODataResponse.Headers.Code));
	}

	@Test
	public void flushTellsErrorListenerOfRejectedRequests() throws Exception {
		open();
		List<ODataRequestExecution> failed = new CopyOnWriteArrayList<>();
		store.setRequestErrorListener((s, execution, exception) -> failed.add(execution));
		store.executeCreateEntity(customer("C5", "Eve"), "Customers", null);
		store.executeCreateEntity(customer("C6", null), "Customers", null);
		CountDownLatch done = new CountDownLatch(1);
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
		assertTrue(events.contains("flushed"));
		assertEquals(1, failed.size());
		assertEquals("Customers", failed.get(0).getRequest() instanceof ODataRequestParamSingle
				? ((ODataRequestParamSingle) failed.get(0).getRequest()).getResourcePath() : null);
		assertTrue(store.getRequestQueueIsEmpty());
		assertEquals(null, entity(store.executeReadEntity("Customers('C5')", null)).getAnnotation("com.sap.vocabularies.Offline.v1", "islocal"));
	}

	@Test
	public void refreshDownloadsChangesOfTheService() throws Exception {
		open();
		HttpURLConnection put = (HttpURLConnection) new URL(server.url(OfflineODataPart.ROOT + "Customers('C2')")).openConnection();
		put.setRequestMethod("PUT");
		put.setDoOutput(true);
		put.getOutputStream().write("{\"Name\":\"Robert\",\"Age\":41}".getBytes(StandardCharsets.UTF_8));
		assertEquals(204, put.getResponseCode());
		store.refresh("customers");
		assertEquals("Robert", value(entity(store.executeReadEntity("Customers('C2')", null)), "Name"));
	}

	@Test
	public void closeAndRemoveStore() throws Exception {
		ODataOfflineStoreOptions options = open();
		store.executeCreateEntity(customer("C7", "Fay"), "Customers", null);
		store.closeStore();
		assertEquals("STORE_PREVIOUSLY_CLOSED", ((ODataOfflineException) assertThrows(ODataException.class,
				() -> store.executeReadEntitySet("Customers", null)).getCause()).getCode());
		ODataOfflineStore again = new ODataOfflineStore(context);
		again.setOfflineStoreListener(store.getOfflineStoreListener());
		events.clear();
		again.openStoreSync(options);
		assertEquals(List.of("ODataOfflineStoreOpening", "ODataOfflineStoreOpen", "ODataOfflineStorePendingFlush", "finished"), events);
		assertEquals("Fay", value(entity(again.executeReadEntity("Customers('C7')", null)), "Name"));
		again.closeStore();
		File file = new File(context.getFilesDir(), options.storeName + ".udb");
		assertTrue(file.exists());
		ODataOfflineStore.removeStore(context, options);
		assertFalse(file.exists());
	}

	@Test
	public void mediaDownloadUploadAndStreamRequests() throws Exception {
		open();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		store.executeMediaDownload(new URL(server.url(OfflineODataPart.ROOT + "Photos(1)/$value")), result -> {
			assertNotNull(result.getETag());
			try (InputStream in = result.getInputStream()) {
				in.transferTo(bytes);
			} catch (IOException e) {
				throw new AssertionError(e);
			}
		});
		assertEquals("sun-bytes", bytes.toString("UTF-8"));
		ODataRequestParamSingleDefaultImpl upload = new ODataRequestParamSingleDefaultImpl();
		upload.setMode(ODataRequestParamSingle.Mode.Create);
		upload.setResourcePath("Photos");
		upload.setPayload(new ODataUploadMediaDefaultImpl(new ByteArrayInputStream("moon".getBytes(StandardCharsets.UTF_8)), "text/plain"));
		ODataEntity photo = entity(store.executeRequest(upload));
		assertEquals("text/plain", photo.getMediaContentType());
		File file = new File(context.getFilesDir(), "note.txt");
		Files.write(file.toPath(), "note".getBytes(StandardCharsets.UTF_8));
		store.registerStreamRequest(file.getPath(), "Uploads");
		store.flushQueuedRequests();
		assertEquals("note", new String(OfflineODataPart.UPLOADS.get(0), StandardCharsets.UTF_8));
		assertEquals(null, entity(store.executeReadEntity(photo, null)).getAnnotation("com.sap.vocabularies.Offline.v1", "islocal"));
		assertThrows(ODataException.class, () -> store.unregisterStreamRequest(file.getPath()));
	}

	@Test
	public void metadataAndHelpers() throws Exception {
		open();
		assertNotNull(store.getMetadata().getMetaEntity("OfflineDemo.Customer"));
		ODataEntity entity = store.allocateProperties(new ODataEntityDefaultImpl("OfflineDemo.Customer"), ODataStore.PropMode.All);
		assertTrue(entity.getProperties().keySet().containsAll(List.of("ID", "Name", "Age", "Address")));
		assertNotNull(store.allocateNavigationProperties(entity).getNavigationProperty("Orders"));
		assertEquals("OfflineDemo.Customer", store.determineEntityType("Customers('C1')"));
		assertEquals("Orders", store.determineEntitySet("Customers('C1')/Orders"));
		assertEquals(ODataPayload.Type.Property, store.determineODataType("Customers('C1')/Name", ODataRequestParamSingle.Mode.Read));
	}
}
