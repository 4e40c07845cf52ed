/*
 * Tests OnlineODataStore against a StandInServer started for each test. The store is opened either
 * synchronously through open(options) or asynchronously with an OpenListener, always with a new
 * HttpConversationManager. Synchronous execute* calls return their response directly, while
 * schedule* calls report through the Listener class, whose latch lets the test thread wait for
 * requestFinished before it reads the recorded fields. The helpers build request params and
 * allocate entities from the store's metadata, so entity creation depends on the store having
 * loaded metadata at open. Tests cover reads, etag-guarded writes, links, media, function imports,
 * batches, the response cache and error reporting.
 */
package com.sap.smp.client.odata.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sap.smp.client.httpc.HttpConversationManager;
import com.sap.smp.client.odata.ODataDuration;
import com.sap.smp.client.odata.ODataEntity;
import com.sap.smp.client.odata.ODataEntitySet;
import com.sap.smp.client.odata.ODataError;
import com.sap.smp.client.odata.ODataLink;
import com.sap.smp.client.odata.ODataLinkList;
import com.sap.smp.client.odata.ODataPayload;
import com.sap.smp.client.odata.ODataPropMap;
import com.sap.smp.client.odata.ODataProperty;
import com.sap.smp.client.odata.ODataRawValue;
import com.sap.smp.client.odata.ODataUploadMedia;
import com.sap.smp.client.odata.exception.ODataException;
import com.sap.smp.client.odata.exception.ODataNetworkException;
import com.sap.smp.client.odata.exception.ODataParserException;
import com.sap.smp.client.odata.impl.ODataEntityDefaultImpl;
import com.sap.smp.client.odata.impl.ODataEntitySetDefaultImpl;
import com.sap.smp.client.odata.impl.ODataLinkDefaultImpl;
import com.sap.smp.client.odata.impl.ODataNavigationPropertyDefaultImpl;
import com.sap.smp.client.odata.impl.ODataPropMapDefaultImpl;
import com.sap.smp.client.odata.impl.ODataPropertyDefaultImpl;
import com.sap.smp.client.odata.store.ODataDownloadMediaExecution;
import com.sap.smp.client.odata.store.ODataDownloadMediaListener;
import com.sap.smp.client.odata.store.ODataDownloadMediaResult;
import com.sap.smp.client.odata.store.ODataRequestExecution;
import com.sap.smp.client.odata.store.ODataRequestListener;
import com.sap.smp.client.odata.store.ODataRequestParamSingle;
import com.sap.smp.client.odata.store.ODataRequestParamSingle.Mode;
import com.sap.smp.client.odata.store.ODataResponse;
import com.sap.smp.client.odata.store.ODataResponseBatch;
import com.sap.smp.client.odata.store.ODataResponseChangeSet;
import com.sap.smp.client.odata.store.ODataResponseSingle;
import com.sap.smp.client.odata.store.ODataStore.PropMode;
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
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubs.server.ODataService;
import stubs.server.StandInServer;

/** The online store's jobs, each from OnlineODataStore.open on a real HttpConversationManager against the stand-in OData service. */
@RunWith(RobolectricTestRunner.class)
public class OnlineODataStoreTest {

	/**
	 * Tests that stop the server early set this to null, which the check in stop() allows for.
	 */
	private StandInServer server;
	/**
	 * Used by open() and as the base for the relative media URL in downloadMedia.
	 */
	private URL root;
	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void start() throws Exception {
		server = StandInServer.start(0);
		root = new URL(server.url(ODataService.ROOT));
	}

	@After
	public void stop() {
		if (server != null) {
			server.stop();
		}
	}

	private OnlineODataStore open(OnlineODataStore.OnlineStoreOptions options) throws ODataException {
		// A fresh conversation manager on each call; most tests pass null options.
		return OnlineODataStore.open(context, root, new HttpConversationManager(context), options);
	}

	/** Waits for an asynchronous request; keeps the cached answer, the server answer and the failure. */
	private static final class Listener implements ODataRequestListener {
		/**
		 * Released only by requestFinished.
		 */
		final CountDownLatch finished = new CountDownLatch(1);
		/**
		 * One entry per requestCacheResponse call; the cache test reads the first entry, whose
		 * payload is null when nothing was cached yet.
		 */
		final List<ODataResponseSingle> cached = new ArrayList<>();
		/**
		 * These fields are written on the store's callback thread; the latch's countDown/await
		 * pairing makes them visible to the test thread, provided they are set before
		 * requestFinished.
		 */
		ODataResponse response;
		ODataRequestExecution.Status status;
		ODataException failure;

		public void requestStarted(ODataRequestExecution request) {
		}

		public void requestCacheResponse(ODataRequestExecution request) {
			// The cast assumes a single response.
			cached.add((ODataResponseSingle) request.getResponse());
		}

		public void requestServerResponse(ODataRequestExecution request) {
			response = request.getResponse();
			status = request.getStatus();
		}

		public void requestFailed(ODataRequestExecution request, ODataException exception) {
			// The response is kept on failure too, so the error payload can be inspected.
			response = request.getResponse();
			failure = exception;
		}

		public void requestFinished(ODataRequestExecution request) {
			finished.countDown();
		}

		/**
		 * Fails if the request does not finish within 20 seconds or if any failure was reported.
		 * Returns null for batch responses, so batch tests read listener.response instead.
		 */
		ODataPayload await() throws InterruptedException {
			assertTrue(finished.await(20, TimeUnit.SECONDS));
			assertNull(failure);
			return response instanceof ODataResponseSingle ? ((ODataResponseSingle) response).getPayload() : null;
		}
	}

	private static Object value(ODataEntity entity, String property) {
		return entity.getProperties().get(property).getValue();
	}

	private static ODataRequestParamSingle request(Mode mode, String path, ODataPayload payload) {
		ODataRequestParamSingle request = new ODataRequestParamSingleDefaultImpl();
		request.setMode(mode);
		request.setResourcePath(path);
		request.setPayload(payload);
		return request;
	}

	private static ODataEntity allocate(OnlineODataStore store, String type, String name) throws ODataException {
		// Properties are taken from metadata, so the Name lookup requires the type to declare
		// Name; otherwise it fails with a NullPointerException.
		ODataEntity entity = store.allocateProperties(new ODataEntityDefaultImpl(type), PropMode.All);
		entity.getProperties().get("Name").setValue(name);
		return entity;
	}

	private static ODataEntity supplier(OnlineODataStore store, String name, String city) throws ODataException {
		ODataEntity supplier = allocate(store, "StandIn.Supplier", name);
		// Address is a complex property, set as a prop map with only City filled.
		ODataPropMap address = new ODataPropMapDefaultImpl();
		address.put("City", new ODataPropertyDefaultImpl("City", city));
		supplier.getProperties().get("Address").setValue(address);
		return supplier;
	}

	@Test
	public void openDownloadsAndKeepsMetadata_failureReportedOnce() throws Exception {
		final List<Object> outcomes = new ArrayList<>();
		// A count of 2: one open against the real root succeeds, and one against a path with no
		// service fails; both report to the same listener.
		final CountDownLatch done = new CountDownLatch(2);
		OnlineODataStore.OpenListener listener = new OnlineODataStore.OpenListener() {
			public void storeOpened(OnlineODataStore store) {
				outcomes.add(store);
				done.countDown();
			}

			public void storeOpenError(ODataException exception) {
				outcomes.add(exception);
				done.countDown();
			}
		};
		OnlineODataStore.open(context, root, new HttpConversationManager(context), listener, null);
		OnlineODataStore.open(context, new URL(server.url("/nothing/")), new HttpConversationManager(context), listener, null);
		assertTrue(done.await(20, TimeUnit.SECONDS));
		// An extra wait after both callbacks, so that a second report from either open would show
		// up in the size check.
		Thread.sleep(300);
		assertEquals(2, outcomes.size());
		// The two asynchronous opens may report in either order, so the store is picked out by
		// type.
		OnlineODataStore store = (OnlineODataStore) (outcomes.get(0) instanceof OnlineODataStore ? outcomes.get(0) : outcomes.get(1));
		assertTrue(store.getMetadata().getMetaEntity("StandIn.Product").isMediaEntity() == false);
		assertTrue(store.getMetadata().getMetaEntity("StandIn.Photo").isMediaEntity());
		// The metadata database is named from root.toString().hashCode() and lives in the app's
		// database directory.
		assertTrue(context.getDatabasePath("odata_" + root.toString().hashCode() + "_store.db").exists());
	}

	@Test
	public void metadataWithoutNetworkCall() throws Exception {
		OnlineODataStore store = open(null);
		// The server is stopped before the $metadata read, so the answer must come from the
		// metadata loaded at open.
		server.stop();
		server = null;
		ODataResponseSingle response = (ODataResponseSingle) store.executeRequest(request(Mode.Read, "$metadata", null));
		assertEquals(ODataPayload.Type.Metadata, response.getPayloadType());
		// The payload is the very metadata object held by the store.
		assertEquals(store.getMetadata(), response.getPayload());
		assertTrue(store.getMetadata().getXml().contains("ProductsByMinPrice"));
	}

	@Test
	public void readEntitySetWithNextAndDeltaLinks() throws Exception {
		OnlineODataStore store = open(null);
		ODataEntitySet first = (ODataEntitySet) store.executeReadEntitySet("Products", null).getPayload();
		assertEquals(3, first.getEntities().size());
		// The first page of 3 has a next link but no delta link; only the last page carries a
		// delta link.
		assertNull(first.getDeltaPath());
		Listener listener = new Listener();
		store.scheduleReadEntitySet(first.getNextResourcePath(), listener, null);
		ODataEntitySet second = (ODataEntitySet) listener.await();
		assertEquals("Level", value(second.getEntities().get(1), "Name"));
		assertNull(second.getNextResourcePath());
		assertTrue(second.getDeltaPath().contains("deltatoken"));
	}

	@Test
	public void readEntityWithDatesAndExpandedNavigation() throws Exception {
		OnlineODataStore store = open(null);
		TimeZone zone = TimeZone.getDefault();
		// The default zone is changed only around the parse and restored in finally, so the JVM
		// zone is unchanged for other tests.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
		ODataEntity product;
		try {
			product = (ODataEntity) store.executeReadEntity("Products(1)", null).getPayload();
		} finally {
			TimeZone.setDefault(zone);
		}
		assertEquals("Hammer", value(product, "Name"));
		assertEquals("W/\"8\"", product.getEtag());
		// A Calendar keeps the zone it was built with, so reading hour and day after the default
		// is restored still checks the value parsed under Tokyo.
		Calendar released = (Calendar) value(product, "ReleaseDate");
		assertEquals(10, released.get(Calendar.HOUR_OF_DAY));
		assertEquals(15, released.get(Calendar.DAY_OF_MONTH));
		// ChangedAt is compared as an instant, so its zone does not matter.
		assertEquals(Instant.parse("2017-05-12T10:14:00Z").toEpochMilli(), ((Calendar) value(product, "ChangedAt")).getTimeInMillis());
		assertEquals(30, ((ODataDuration) value(product, "ShelfLife")).getMinutes());
		Listener listener = new Listener();
		store.scheduleReadEntity("Products(1)?$expand=Supplier", listener, null);
		ODataEntity expanded = (ODataEntity) listener.await();
		assertEquals(ODataRequestExecution.Status.Complete, listener.status);
		assertEquals("Tools Inc.", value((ODataEntity) expanded.getNavigationProperty("Supplier").getNavigationContent(), "Name"));
	}

	@Test
	public void readPropertyAndRawValue() throws Exception {
		OnlineODataStore store = open(null);
		ODataPropMap address = (ODataPropMap) ((ODataProperty) store.executeReadPropertyComplex("Suppliers(1)/Address", null).getPayload()).getValue();
		assertEquals("Walldorf", address.get("City").getValue());
		Listener listener = new Listener();
		store.scheduleReadPropertyPrimitive("Products(2)/Price", listener, null);
		// BigDecimal.equals compares scale as well, so the price must come back as 24.90 with two
		// decimals.
		assertEquals(new BigDecimal("24.90"), ((ODataProperty) listener.await()).getValue());
		assertEquals("Saw", ((ODataRawValue) store.executeReadPropertyRaw("Products(2)/Name/$value", null).getPayload()).getValue());
	}

	@Test
	public void readLinks() throws Exception {
		OnlineODataStore store = open(null);
		ODataLink link = (ODataLink) store.executeReadLink("Products(3)/$links/Supplier", null).getPayload();
		assertTrue(link.getResourcePath().endsWith("Suppliers(2)"));
		Listener listener = new Listener();
		store.scheduleReadLinkSet("Suppliers(1)/$links/Products", listener, null);
		assertEquals(2, ((ODataLinkList) listener.await()).getLinks().size());
	}

	@Test
	public void createEntityWithDeepInsert() throws Exception {
		OnlineODataStore store = open(null);
		ODataEntity supplier = supplier(store, "Screws Co.", "Bonn");
		ODataEntity product = allocate(store, "StandIn.Product", "Screw");
		ODataEntitySetDefaultImpl products = new ODataEntitySetDefaultImpl(1, null, null);
		products.getEntities().add(product);
		// Placing the product set in the Products navigation property turns the create into a deep
		// insert of the supplier together with its product.
		products.setResourcePath("Products");
		ODataNavigationPropertyDefaultImpl navigation = new ODataNavigationPropertyDefaultImpl();
		navigation.setNavigationContent(products);
		supplier.setNavigationProperty("Products", navigation);

		ODataEntity created = (ODataEntity) store.executeCreateEntity(supplier, "Suppliers", null).getPayload();
		// The new supplier follows the two existing ones as ID 3.
		assertEquals("Suppliers(3)", created.getEditResourcePath());
		ODataEntitySet related = (ODataEntitySet) store.executeReadEntitySet("Suppliers(3)/Products", null).getPayload();
		assertEquals("Screw", value(related.getEntities().get(0), "Name"));

		Listener listener = new Listener();
		// The same product object is created again on its own; the deep insert already used ID 6,
		// so this one is expected to get 7.
		store.scheduleCreateEntity(product, "Products", listener, null);
		assertEquals(7, value((ODataEntity) listener.await(), "ID"));
		// The second await returns at once because the latch is already open; the entity's etag
		// must equal the ETag response header.
		assertEquals(((ODataEntity) listener.await()).getEtag(), listener.response.getHeaders().get(ODataResponse.Headers.ETag));
	}

	@Test
	public void updatePatchAndDeleteSendTheEtag() throws Exception {
		OnlineODataStore store = open(null);
		ODataEntity product = (ODataEntity) store.executeReadEntity("Products(1)", null).getPayload();
		product.getProperties().get("Name").setValue("Big Hammer");
		Listener listener = new Listener();
		// Sends the etag that came with the read; await fails the test if the server refused the
		// update.
		store.scheduleUpdateEntity(product, listener, null);
		listener.await();

		product = (ODataEntity) store.executeReadEntity("Products(1)", null).getPayload();
		assertEquals("Big Hammer", value(product, "Name"));
		product.getProperties().get("Price").setValue(new BigDecimal("14.00"));
		((ODataDuration) value(product, "ShelfLife")).setSeconds(new BigDecimal("12.5"));
		ODataResponseSingle patched = store.executePatchEntity(product, null);
		// The patch is answered with 204 and no body.
		assertEquals("204", patched.getHeaders().get(ODataResponse.Headers.Code));

		product = (ODataEntity) store.executeReadEntity("Products(1)", null).getPayload();
		assertEquals(new BigDecimal("14.00"), value(product, "Price"));
		assertEquals(new BigDecimal("12.500000"), ((ODataDuration) value(product, "ShelfLife")).getSeconds());
		store.executeDeleteEntity(product, null);
		// $top=10 keeps every product on one page; 4 remain after the delete.
		assertEquals(4, ((ODataEntitySet) store.executeReadEntitySet("Products?$top=10", null).getPayload()).getEntities().size());
	}

	@Test
	public void createUpdateDeleteLinksAndUploadMedia() throws Exception {
		OnlineODataStore store = OnlineODataStore.open(context, new URL(server.url("/odata")), new HttpConversationManager(context), null);
		// The update points Products(4) to Suppliers(2), the create adds Products(5) to it, and
		// the delete removes Products(3) from it, which leaves two links with Products(4) first.
		store.executeRequest(request(Mode.Update, "Products(4)/$links/Supplier", new ODataLinkDefaultImpl("Suppliers(2)")));
		store.executeRequest(request(Mode.Create, "Suppliers(2)/$links/Products", new ODataLinkDefaultImpl("Products(5)")));
		store.executeRequest(request(Mode.Delete, "Suppliers(2)/$links/Products(3)", null));
		ODataLinkList links = (ODataLinkList) store.executeReadLinkSet("Suppliers(2)/$links/Products", null).getPayload();
		assertEquals(2, links.getLinks().size());
		assertTrue(links.getLinks().get(0).getResourcePath().endsWith("Products(4)"));

		Listener listener = new Listener();
		// The payload is ODataUploadMedia, so the stream and content type are sent in place of an
		// entity body.
		store.scheduleRequest(request(Mode.Create, "Photos",
				new ODataUploadMedia() {
					public InputStream getInputStream() {
						return new ByteArrayInputStream("new photo".getBytes(StandardCharsets.UTF_8));
					}

					public String getContentType() {
						return "text/plain";
					}
				}), listener);
		ODataEntity photo = (ODataEntity) listener.await();
		assertEquals("text/plain", photo.getMediaContentType());
		// Downloading through the new entity's media link returns the uploaded bytes.
		assertEquals("new photo", download(store, photo.getMediaLink()));
	}

	private static String download(OnlineODataStore store, URL url) throws Exception {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// bytes is read right after this call, so the callback must run before
		// executeMediaDownload returns; an IOException is rethrown unchecked.
		store.executeMediaDownload(url, result -> {
			try {
				result.getInputStream().transferTo(bytes);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		});
		return bytes.toString(StandardCharsets.UTF_8);
	}

	@Test
	public void callFunctionImport() throws Exception {
		OnlineODataStore store = open(null);
		// The M suffix marks a decimal literal; two products are expected to cost at least 20.
		ODataEntitySet expensive = (ODataEntitySet) store.executeFunction("ProductsByMinPrice?MinPrice=20M", null).getPayload();
		assertEquals(2, expensive.getEntities().size());
		Listener listener = new Listener();
		store.scheduleFunction("ProductsByMinPrice?MinPrice=50M", listener, null);
		assertEquals("Drill", value(((ODataEntitySet) listener.await()).getEntities().get(0), "Name"));
	}

	@Test
	public void batchOfReadsAndChangeSets() throws Exception {
		OnlineODataStore store = open(null);
		ODataEntity supplier = supplier(store, "Batch Ltd.", "Kiel");
		ODataEntity product = allocate(store, "StandIn.Product", "Batch product");
		ODataRequestParamSingle createSupplier = request(Mode.Create, "Suppliers", supplier);
		// Content-ID "1" lets the next request in the same change set refer to the new supplier as
		// $1.
		createSupplier.setContentID("1");
		ODataRequestChangeSetDefaultImpl changeSet = new ODataRequestChangeSetDefaultImpl();
		changeSet.add(createSupplier);
		changeSet.add(request(Mode.Create, "$1/Products", product));
		ODataRequestParamBatchDefaultImpl batch = new ODataRequestParamBatchDefaultImpl();
		batch.add(request(Mode.Read, "Products(2)", null));
		batch.add(changeSet);

		// The responses follow the batch order: the read, then the change set.
		List<?> responses = ((ODataResponseBatch) store.executeRequest(batch)).getResponses();
		assertEquals("Saw", value((ODataEntity) ((ODataResponseSingle) responses.get(0)).getPayload(), "Name"));
		List<ODataResponseSingle> changes = ((ODataResponseChangeSet) responses.get(1)).getResponses();
		assertEquals("Batch product", value((ODataEntity) changes.get(1).getPayload(), "Name"));
		// The new supplier is expected as Suppliers(3), with exactly the one product that was
		// created through $1.
		ODataEntitySet related = (ODataEntitySet) store.executeReadEntitySet("Suppliers(3)/Products", null).getPayload();
		assertEquals(1, related.getEntities().size());
	}

	@Test
	public void downloadMedia() throws Exception {
		OnlineODataStore store = open(null);
		final CountDownLatch done = new CountDownLatch(1);
		final Map<String, Object> seen = new LinkedHashMap<>();
		// The URL is resolved against root, which works only if root ends in a slash; otherwise
		// Photos(1) would replace root's last path segment.
		store.scheduleMediaDownload(new URL(root, "Photos(1)/$value"), new ODataDownloadMediaListener() {
			public void mediaDownloadStarted(ODataDownloadMediaExecution execution) {
			}

			public void mediaDownloadServerResponse(ODataDownloadMediaExecution execution, ODataDownloadMediaResult result) {
				seen.put("type", result.getContentType());
				seen.put("length", result.getContentLength());
			}

			public void mediaDownloadFailed(ODataDownloadMediaExecution execution, ODataException exception) {
				seen.put("failure", exception);
			}

			public void mediaDownloadFinished(ODataDownloadMediaExecution execution) {
				done.countDown();
			}
		});
		assertTrue(done.await(20, TimeUnit.SECONDS));
		assertEquals("image/png", seen.get("type"));
		// 21 is the byte count of the "PNG-BYTES-OF-THE-LOGO" body read back below; the 21L
		// literal requires the reported length to be a Long.
		assertEquals(21L, seen.get("length"));
		ODataEntity photo = (ODataEntity) store.executeReadEntity("Photos(1)", null).getPayload();
		assertEquals("PNG-BYTES-OF-THE-LOGO", download(store, photo.getMediaLink()));
	}

	@Test
	public void cachedDeltaAndConditionalReads() throws Exception {
		OnlineODataStore.OnlineStoreOptions options = new OnlineODataStore.OnlineStoreOptions();
		options.useCache = true;
		// Response caching is turned on with an encryption key.
		options.cacheEncryptionKey = "cache key";
		OnlineODataStore store = open(options);
		Listener first = new Listener();
		store.scheduleReadEntitySet("Suppliers", first, null);
		assertEquals(2, ((ODataEntitySet) first.await()).getEntities().size());
		// Nothing was cached before the first read, so the cache callback carries a null payload.
		assertNull(first.cached.get(0).getPayload());

		// The server's data changes between the two reads: Suppliers(2) is deleted and a new
		// supplier is created.
		store.executeDeleteEntity("Suppliers(2)", null, null);
		store.executeCreateEntity(supplier(store, "Delta GmbH", "Ulm"), "Suppliers", null);
		Listener delta = new Listener();
		store.scheduleReadEntitySet("Suppliers", delta, null);
		List<ODataEntity> merged = ((ODataEntitySet) delta.await()).getEntities();
		// The cache callback still shows the two suppliers of the first read. The server answer is
		// merged with the delta: Suppliers(2) is gone and Suppliers(3) is added, still two
		// entries.
		assertEquals(2, ((ODataEntitySet) delta.cached.get(0).getPayload()).getEntities().size());
		assertEquals("Suppliers(1)", merged.get(0).getResourcePath());
		assertEquals("Suppliers(3)", merged.get(1).getResourcePath());
		assertEquals(2, merged.size());

		// The first read caches the single entity. The second is answered 304, yet its response
		// still carries the cached entity as an Entity payload.
		store.executeReadEntity("Suppliers(1)", null);
		ODataResponseSingle unchanged = store.executeReadEntity("Suppliers(1)", null);
		assertEquals("304", unchanged.getHeaders().get(ODataResponse.Headers.Code));
		assertEquals(ODataPayload.Type.Entity, unchanged.getPayloadType());
		assertEquals("Tools Inc.", value((ODataEntity) unchanged.getPayload(), "Name"));

		// In passive mode the test expects no server payload (await returns null), only the cached
		// answer.
		store.setPassive(true);
		Listener passive = new Listener();
		store.scheduleReadEntitySet("Suppliers", passive, null);
		assertNull(passive.await());
		assertEquals(2, ((ODataEntitySet) passive.cached.get(0).getPayload()).getEntities().size());
		// Passive mode is still on and the cache is now empty, so the synchronous read has no
		// source and returns a null payload.
		store.resetCache();
		assertNull(((ODataResponseSingle) store.executeReadEntitySet("Suppliers", null)).getPayload());
		store.close();
	}

	@Test
	public void helpersThatNeedNoServer() throws Exception {
		OnlineODataStore store = open(null);
		// The server is stopped right after open, so these helpers can only draw on metadata
		// already loaded.
		server.stop();
		server = null;
		ODataEntity product = store.allocateProperties(new ODataEntityDefaultImpl("StandIn.Product"), PropMode.All);
		assertTrue(product.getProperties().keySet().containsAll(List.of("ID", "Name", "Price", "ReleaseDate", "ChangedAt", "ShelfLife")));
		assertEquals(List.of("Supplier"), new ArrayList<>(store.allocateNavigationProperties(product).getNavigationPropertyNames()));
		assertEquals(ODataPayload.Type.Property, store.determineODataType("Products(1)/Name", Mode.Read));
		// A navigation to many entities is classified as EntitySet, and a path ending at a
		// property as Property.
		assertEquals(ODataPayload.Type.EntitySet, store.determineODataType("Suppliers(1)/Products", Mode.Read));
		assertEquals("StandIn.Supplier", store.determineEntityType("Products(1)/Supplier"));
		assertEquals("Suppliers", store.determineEntitySet("Products(1)/Supplier"));
	}

	@Test
	public void jsonPropertiesOfEveryKind() throws Exception {
		OnlineODataStore store = open(null);
		// The $format=json option in the path asks for JSON although the store was opened without
		// JSON options; int 1 autoboxes, so the value must be an Integer.
		assertEquals(1, ((ODataProperty) store.executeReadPropertyPrimitive("Products(1)/ID?$format=json", null).getPayload()).getValue());
		ODataProperty address = (ODataProperty) store.executeReadPropertyComplex("Suppliers(2)/Address?$format=json", null).getPayload();
		assertEquals("Hamburg", ((ODataPropMap) address.getValue()).get("City").getValue());
	}

	@Test
	public void jsonStoreCreatesPatchesAndLinks() throws Exception {
		// Opened with the JSON payload format, so creates, patches and link updates are sent as
		// JSON.
		OnlineODataStore store = open(new OnlineODataStore.OnlineStoreOptions(OnlineODataStore.PayloadFormatEnum.JSON));
		ODataEntity supplier = supplier(store, "Json GmbH", "Mainz");
		ODataEntitySetDefaultImpl products = new ODataEntitySetDefaultImpl(1, null, null);
		products.getEntities().add(allocate(store, "StandIn.Product", "Nail"));
		products.setResourcePath("Products");
		ODataNavigationPropertyDefaultImpl navigation = new ODataNavigationPropertyDefaultImpl();
		navigation.setNavigationContent(products);
		supplier.setNavigationProperty("Products", navigation);
		// The deep insert gives the supplier ID 3; the product read below as Products(6) is the
		// Nail created with it.
		assertEquals("Suppliers(3)", ((ODataEntity) store.executeCreateEntity(supplier, "Suppliers", null).getPayload()).getEditResourcePath());

		ODataEntity product = (ODataEntity) store.executeReadEntity("Products(6)", null).getPayload();
		product.getProperties().get("Price").setValue(new BigDecimal("0.05"));
		store.executePatchEntity(product, null);
		store.executeRequest(request(Mode.Update, "Products(6)/$links/Supplier", new ODataLinkDefaultImpl("Suppliers(1)")));
		product = (ODataEntity) store.executeReadEntity("Products(6)?$expand=Supplier", null).getPayload();
		assertEquals(new BigDecimal("0.05"), value(product, "Price"));
		assertEquals("Tools Inc.", value((ODataEntity) product.getNavigationProperty("Supplier").getNavigationContent(), "Name"));
		ODataProperty address = (ODataProperty) store.executeReadPropertyComplex("Suppliers(3)/Address", null).getPayload();
		assertEquals("Mainz", ((ODataPropMap) address.getValue()).get("City").getValue());
	}

	@Test
	public void serverErrorsReachTheListener() throws Exception {
		OnlineODataStore store = open(null);
		Listener listener = new Listener();
		// Products(99) does not exist. The test waits on the latch directly, because await would
		// fail on the reported failure.
		store.scheduleReadEntity("Products(99)", listener, null);
		assertTrue(listener.finished.await(20, TimeUnit.SECONDS));
		assertTrue(listener.failure instanceof ODataNetworkException);
		// The error payload from the server is kept on the response even though the request
		// failed.
		ODataError error = (ODataError) ((ODataResponseSingle) listener.response).getPayload();
		assertEquals("Resource not found: Products(99)", error.getMessage());

		ODataRequestChangeSetDefaultImpl changeSet = new ODataRequestChangeSetDefaultImpl();
		changeSet.add(request(Mode.Delete, "Products(1)", null));
		changeSet.add(request(Mode.Delete, "Products(2)", null));
		ODataRequestParamBatchDefaultImpl batch = new ODataRequestParamBatchDefaultImpl();
		batch.add(changeSet);
		batch.add(request(Mode.Read, "Products(2)", null));
		listener = new Listener();
		store.scheduleRequest(batch, listener);
		listener.await();
		ODataResponseChangeSet failed = (ODataResponseChangeSet) ((ODataResponseBatch) listener.response).getResponses().get(0);
		// Neither delete sends an If-Match, so the server answers 428 and the change set fails,
		// while the read after it still returns the saw and Products(1) is still there.
		assertEquals("428", failed.getResponses().get(0).getHeaders().get(ODataResponse.Headers.Code));
		List<?> items = ((ODataResponseBatch) listener.response).getResponses();
		assertEquals(2, items.size());
		assertEquals("Saw", value((ODataEntity) ((ODataResponseSingle) items.get(1)).getPayload(), "Name"));
		assertNotNull(store.executeReadEntity("Products(1)", null).getPayload());

		final boolean[] html = { false };
		// Replaces the $batch handler: it answers 403 with an XML error body until html[0] is set,
		// and then 503 with an HTML page; the array lets the lambda see that flag change.
		server.handle(ODataService.ROOT + "$batch", exchange -> {
			if (html[0]) {
				StandInServer.answer(exchange, 503, "text/html", "<html>Down</html>".getBytes(StandardCharsets.UTF_8));
				return;
			}
			StandInServer.answer(exchange, 403, "application/xml",
					("<error xmlns=\"http://schemas.microsoft.com/ado/2007/08/dataservices/metadata\"><code>Forbidden</code>"
							+ "<message xml:lang=\"en\">No batches today</message></error>").getBytes(StandardCharsets.UTF_8));
		});
		listener = new Listener();
		store.scheduleRequest(batch, listener);
		listener.await();
		// A refused batch still reaches requestServerResponse, as a batch response whose first
		// item is the single error response.
		ODataResponseSingle refused = (ODataResponseSingle) ((ODataResponseBatch) listener.response).getResponses().get(0);
		assertEquals("No batches today", ((ODataError) refused.getPayload()).getMessage());

		html[0] = true;
		listener = new Listener();
		ODataRequestExecution down = store.scheduleRequest(batch, listener);
		assertTrue(listener.finished.await(20, TimeUnit.SECONDS));
		Thread.sleep(300);
		// The HTML body cannot be parsed, so the failure is an ODataParserException and the
		// execution ends in Error.
		assertTrue(listener.failure instanceof ODataParserException);
		assertEquals(ODataRequestExecution.Status.Error, down.getStatus());

		ODataRequestExecution cancelled = store.scheduleRequest(batch, new Listener());
		// Cancelled immediately after scheduling; the status reads Canceled as soon as
		// cancelExecution returns.
		cancelled.cancelExecution();
		assertEquals(ODataRequestExecution.Status.Canceled, cancelled.getStatus());
	}
}
