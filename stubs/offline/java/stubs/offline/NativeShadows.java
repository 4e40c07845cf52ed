/*
 * Stand-in for the native methods of the lodata classes (libodataofflinejni, which can't be had):
 * Robolectric shadows, one per lodata class, that run the native methods the Java code reaches on
 * OfflineEngine's in-memory store. The wrappers' handles name the engine's model objects. Tests
 * load them with the offline packages instrumented (see robolectric.properties of the offline
 * tests), which also makes System.loadLibrary a no-op there.
 */
package stubs.offline;

import static stubs.offline.OfflineEngine.model;
import static stubs.offline.OfflineEngine.wrap;
import static stubs.offline.OfflineEngine.wrapAll;

import com.sap.smp.client.odata.offline.lodata.*;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import stubs.offline.OfflineEngine.*;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public final class NativeShadows {

	/** Every shadow finds its model object through the wrapper's handle. */
	public static class Base {
		@RealObject
		protected Object real;

		<T> T m() {
			return model(real);
		}
	}

	@Implements(value = Manager.class, isInAndroidSdk = false)
	public static class ShadowManager {
		/**
		 * In this shadow, init, fini and setLibraryLocation do nothing, since no native library is
		 * loaded; the real methods hand these calls to the native layer.
		 */
		@Implementation
		protected static void init() {
		}

		@Implementation
		protected static void fini() {
		}

		@Implementation
		protected static void setLibraryLocation(String s) {
		}

		@Implementation
		protected static String getLibraryVersion() {
			return OfflineEngine.libraryVersion();
		}

		@Implementation
		protected static Store createStore() {
			return wrap(Store.class, new MStore());
		}

		@Implementation
		protected static void dropStore(StoreInfo si, LODataError err) {
			OfflineEngine.dropStore(model(si), err);
		}
	}

	@Implements(value = LODataError.class, isInAndroidSdk = false)
	public static class ShadowLODataError extends Base {
		MError e() {
			return m();
		}

		@Implementation
		protected long jniNew() {
			return OfflineEngine.handle(new MError());
		}

		@Implementation
		protected long jniAllocNew(ArenaAllocator wsa) {
			return OfflineEngine.handle(new MError());
		}

		@Implementation
		protected void jniFini() {
			OfflineEngine.release(real);
		}

		@Implementation
		protected boolean isOK() {
			return e().code == 0;
		}

		@Implementation
		protected int getCode() {
			return e().code;
		}

		@Implementation
		protected String getReason() {
			return e().reason;
		}

		@Implementation
		protected void clear() {
			e().set(0, null);
		}
	}

	@Implements(value = StoreInfo.class, isInAndroidSdk = false)
	public static class ShadowStoreInfo extends Base {
		MInfo i() {
			return m();
		}

		@Implementation
		protected long jniNew() {
			return OfflineEngine.handle(new MInfo());
		}

		@Implementation
		protected void jniFini() {
			OfflineEngine.release(real);
		}

		@Implementation
		protected void setServiceRoot(String s) {
			i().serviceRoot = s;
		}

		@Implementation
		protected void setStoreName(String s) {
			i().name = s;
		}

		@Implementation
		protected void setStorePath(String s) {
			i().path = s;
		}

		@Implementation
		protected void setStoreEncryptionKey(String s) {
			i().key = s;
		}

		@Implementation
		protected void setHost(String s) {
			i().host = s;
		}

		@Implementation
		protected void setPort(int port) {
			i().port = port;
		}

		@Implementation
		protected void setURLSuffix(String s) {
			i().suffix = s;
		}

		@Implementation
		protected void setExtraStreamParms(String s) {
			i().extra = s;
		}

		@Implementation
		protected void setEnableHttps(boolean b) {
			i().https = b;
		}

		@Implementation
		protected void setPageSize(int n) {
			i().pageSize = n;
		}

		@Implementation
		protected void setEnableRepeatableRequests(boolean b) {
			i().repeatable = b;
		}

		@Implementation
		protected String getStoreName() {
			return i().name;
		}

		@Implementation
		protected String getStorePath() {
			return i().path;
		}

		@Implementation
		protected void addDefiningRequest(String name, String uri, boolean retrieveStreams, LODataError err) {
			i().definingRequests.add(new String[] {name, uri, String.valueOf(retrieveStreams)});
		}

		@Implementation
		protected void addCustomHeader(String name, String value, LODataError err) {
			i().headers.put(name, value);
		}

		@Implementation
		protected void addCustomCookie(String name, String value, LODataError err) {
			i().cookies.put(name, value);
		}
	}

	@Implements(value = Store.class, isInAndroidSdk = false)
	public static class ShadowStore extends Base {
		MStore s() {
			return m();
		}

		@Implementation
		protected void jniClose(LODataError err) {
		}

		@Implementation
		protected void jniFini(LODataError err) {
			OfflineEngine.release(real);
		}

		@Implementation
		protected void open(StoreInfo storeInfo, String url, LODataRequestErrorListener e, LODataStoreListener d, LODataError err) {
			OfflineEngine.open(s(), model(storeInfo), e, d, err);
		}

		@Implementation
		protected boolean getRequestQueueIsEmpty(LODataError err) {
			return s().data.queue.isEmpty();
		}

		@Implementation
		protected void refresh(String subset, String streamParams, LODataError err) {
			OfflineEngine.refresh(s(), subset, err);
		}

		@Implementation
		protected void flushQueuedRequests(String streamParams, LODataError err) {
			OfflineEngine.flush(s(), err);
		}

		@Implementation
		protected Response executeRequest(RequestSingle request) {
			return wrap(Response.class, OfflineEngine.execute(s(), model(request)));
		}

		@Implementation
		protected ResponseBatch executeBatchRequest(RequestBatch batch) {
			return wrap(ResponseBatch.class, OfflineEngine.executeBatch(s(), model(batch)));
		}

		@Implementation
		protected EntityType getEntityTypeByName(String name, LODataError err) {
			MType t = s().data.edm.type(name);
			if (t == null) {
				OfflineEngine.fail(err, 404, "no entity type " + name);
			}
			return wrap(EntityType.class, t);
		}

		@Implementation
		protected Edm getEdm() {
			return wrap(Edm.class, s().data.edm);
		}

		@Implementation
		protected String getServiceRoot() {
			return s().serviceRoot;
		}

		@Implementation
		protected void registerStreamRequest(String streamFile, String serverUri, LODataError err) {
			s().data.streams.put(streamFile, serverUri);
		}

		@Implementation
		protected void unregisterStreamRequest(String streamFile, LODataError err) {
			if (s().data.streams.remove(streamFile) == null) {
				OfflineEngine.fail(err, 404, "no stream request " + streamFile);
			}
		}

		@Implementation
		protected EntitySet getEntitySetFromURL(String url, LODataError err) {
			return wrap(EntitySet.class, OfflineEngine.entitySetFromURL(s(), url, err));
		}

		@Implementation
		protected PayloadType jniPayloadTypeFromURL(String url, int method, LODataError err) {
			Method m = Method.NOT_SET;
			for (Method x : Method.values()) {
				if (x.getValue() == method) {
					m = x;
				}
			}
			return OfflineEngine.payloadType(s(), url, m);
		}

		@Implementation
		protected StreamWriter createStreamWriter(RequestSingle request, LODataError err) {
			MReq req = model(request);
			req.stream = new ByteArrayOutputStream();
			return wrap(StreamWriter.class, req);
		}
	}

	@Implements(value = StreamWriter.class, isInAndroidSdk = false)
	public static class ShadowStreamWriter extends Base {
		@Implementation
		protected void writeNextChunk(byte[] buffer, int len) {
			this.<MReq>m().stream.write(buffer, 0, len);
		}
	}

	@Implements(value = RequestSingle.class, isInAndroidSdk = false)
	public static class ShadowRequestSingle extends Base {
		MReq r() {
			return m();
		}

		@Implementation
		protected long jniNew() {
			return OfflineEngine.handle(new MReq());
		}

		@Implementation
		protected void jniFini() {
			OfflineEngine.release(real);
		}

		@Implementation
		protected void jniInit(String path, int method) {
			r().path = path;
			for (Method x : Method.values()) {
				if (x.getValue() == method) {
					r().method = x;
				}
			}
		}

		@Implementation
		protected ArenaAllocator getAllocator() {
			return wrap(ArenaAllocator.class, new Object());
		}

		@Implementation
		protected void setHeader(String key, String value, LODataError e) {
			r().headers.put(key, value);
		}

		@Implementation
		protected void setEntityPayload(ModifiedEntityTypeInstance e) {
			r().payload = model(e);
		}

		@Implementation
		protected void setLinkPayload(String link) {
			r().link = link;
		}

		@Implementation
		protected void setCustomTag(String tag) {
			r().tag = tag;
		}
	}

	@Implements(value = RequestBatch.class, isInAndroidSdk = false)
	public static class ShadowRequestBatch extends Base {
		MBatch b() {
			return m();
		}

		@Implementation
		protected long jniNew() {
			return OfflineEngine.handle(new MBatch());
		}

		@Implementation
		protected void jniFini() {
			OfflineEngine.release(real);
		}

		@Implementation
		protected ChangeSet createChangeSet() {
			MChangeSet cs = new MChangeSet();
			b().items.add(cs);
			return wrap(ChangeSet.class, cs);
		}

		@Implementation
		protected RequestSingle createQueryOperation() {
			MReq req = new MReq();
			b().items.add(req);
			return wrap(RequestSingle.class, req);
		}

		@Implementation
		protected void setHeader(String key, String value, LODataError e) {
			b().headers.put(key, value);
		}
	}

	@Implements(value = ChangeSet.class, isInAndroidSdk = false)
	public static class ShadowChangeSet extends Base {
		@Implementation
		protected RequestSingle createOperation() {
			MReq req = new MReq();
			this.<MChangeSet>m().ops.add(req);
			return wrap(RequestSingle.class, req);
		}
	}

	@Implements(value = Response.class, isInAndroidSdk = false)
	public static class ShadowResponse extends Base {
		MResp r() {
			return m();
		}

		@Implementation
		protected void close() {
			OfflineEngine.release(real);
		}

		@Implementation
		protected int getStatusCode() {
			return r().status;
		}

		@Implementation
		protected ResponseType getResponseType() {
			return r().type;
		}

		@Implementation
		protected EntitySetResult getEntitySetResult() {
			return wrap(EntitySetResult.class, r());
		}

		@Implementation
		protected EntityTypeResult getEntityTypeResult() {
			return wrap(EntityTypeResult.class, r());
		}

		@Implementation
		protected ComplexTypeResult getComplexTypeResult() {
			return wrap(ComplexTypeResult.class, r());
		}

		@Implementation
		protected PropertyResult getPropertyResult() {
			return wrap(PropertyResult.class, r());
		}

		@Implementation
		protected LinksResult getLinksResult() {
			return wrap(LinksResult.class, r());
		}

		@Implementation
		protected StreamResult getStreamResult() {
			return wrap(StreamResult.class, r());
		}

		@Implementation
		protected Link getLink() {
			return r().links.isEmpty() ? null : wrap(Link.class, r().links.get(0));
		}

		@Implementation
		protected Value getValue() {
			return wrap(Value.class, r().value);
		}

		@Implementation
		protected int getCount() {
			return r().count;
		}

		@Implementation
		protected LODataError getError() {
			return wrap(LODataError.class, r().error);
		}

		@Implementation
		protected String getMetadataDocument() {
			return r().edm.xml;
		}

		@Implementation
		protected Edm getEdm() {
			return wrap(Edm.class, r().edm);
		}

		@Implementation
		protected String getCustomTag() {
			return r().tag;
		}

		@Implementation
		protected List<String> getHeaders(String name) {
			return r().headers.get(name);
		}

		@Implementation
		protected String getHeader(String name) {
			List<String> values = r().headers.get(name);
			return values == null ? null : values.get(0);
		}
	}

	@Implements(value = EntitySetResult.class, isInAndroidSdk = false)
	public static class ShadowEntitySetResult extends Base {
		MResp r() {
			return m();
		}

		@Implementation
		protected EntityType getEntityType() {
			return wrap(EntityType.class, r().etype);
		}

		@Implementation
		protected EntitySet getEntitySet() {
			return wrap(EntitySet.class, r().set);
		}

		@Implementation
		protected int getInlinecount() {
			return r().inlinecount;
		}

		@Implementation
		protected String getNextLink() {
			// This stub always returns null, so a result never offers a further page, whereas the
			// native result gives the next link a paged response carries.
			return null;
		}

		@Implementation
		protected List<EntityTypeInstance> getEntityTypeInstances() {
			return wrapAll(EntityTypeInstance.class, r().entities);
		}
	}

	@Implements(value = EntityTypeResult.class, isInAndroidSdk = false)
	public static class ShadowEntityTypeResult extends Base {
		MResp r() {
			return m();
		}

		@Implementation
		protected EntityType getEntityType() {
			return wrap(EntityType.class, r().etype);
		}

		@Implementation
		protected EntitySet getEntitySet() {
			return wrap(EntitySet.class, r().set);
		}

		@Implementation
		protected EntityTypeInstance getEntityTypeInstance() {
			return wrap(EntityTypeInstance.class, r().entity);
		}
	}

	@Implements(value = ComplexTypeResult.class, isInAndroidSdk = false)
	public static class ShadowComplexTypeResult extends Base {
		MResp r() {
			return m();
		}

		@Implementation
		protected ComplexTypeProperty getComplexTypeProperty() {
			return wrap(ComplexTypeProperty.class, r().cprop);
		}

		@Implementation
		protected ComplexTypeInstance getComplexTypeInstance() {
			return wrap(ComplexTypeInstance.class, r().cinst);
		}
	}

	@Implements(value = PropertyResult.class, isInAndroidSdk = false)
	public static class ShadowPropertyResult extends Base {
		@Implementation
		protected Property getProperty() {
			return wrap(Property.class, this.<MResp>m().prop);
		}

		@Implementation
		protected Value getValue() {
			return wrap(Value.class, this.<MResp>m().value);
		}
	}

	@Implements(value = LinksResult.class, isInAndroidSdk = false)
	public static class ShadowLinksResult extends Base {

		@Implementation
		protected List<Link> getLinks() {
			return wrapAll(Link.class, this.<MResp>m().links);
		}
	}

	@Implements(value = Link.class, isInAndroidSdk = false)
	public static class ShadowLink extends Base {
		@Implementation
		protected String getURL() {
			return this.<MLink>m().url;
		}

		@Implementation
		protected boolean isLocal() {
			return this.<MLink>m().local;
		}

		@Implementation
		protected boolean inErrorState() {
			return false;
		}

		@Implementation
		protected boolean isDeleteError() {
			return false;
		}
	}

	@Implements(value = StreamResult.class, isInAndroidSdk = false)
	public static class ShadowStreamResult extends Base {
		/** Copies up to requestedBytes of the stream into buffer; 0 at its end. */
		@Implementation
		protected int readNextChunk(byte[] buffer, int offset, int requestedBytes) {
			MResp r = m();
			int n = Math.min(requestedBytes, r.stream.length - r.pos);
			System.arraycopy(r.stream, r.pos, buffer, offset, n);
			r.pos += n;
			return n;
		}

		@Implementation
		protected void close() {
		}
	}

	@Implements(value = ResponseBatch.class, isInAndroidSdk = false)
	public static class ShadowResponseBatch extends Base {
		@Implementation
		protected void close() {
			OfflineEngine.release(real);
		}

		@Implementation
		protected int getStatusCode() {
			return this.<MRespBatch>m().status;
		}

		@Implementation
		protected LODataError getError() {
			return null;
		}

		@Implementation
		protected List<ResponseBatchItem> getItems() {
			return wrapAll(ResponseBatchItem.class, this.<MRespBatch>m().items);
		}
	}

	@Implements(value = ResponseBatchItem.class, isInAndroidSdk = false)
	public static class ShadowResponseBatchItem extends Base {
		@Implementation
		protected BatchItemType getBatchItemType() {
			return this.<MBatchItem>m().type;
		}

		@Implementation
		protected Response getResponse() {
			return wrap(Response.class, this.<MBatchItem>m().single);
		}

		@Implementation
		protected ResponseChangeSet getChangeSetResponse() {
			return wrap(ResponseChangeSet.class, this.<MBatchItem>m());
		}
	}

	@Implements(value = ResponseChangeSet.class, isInAndroidSdk = false)
	public static class ShadowResponseChangeSet extends Base {
		@Implementation
		protected List<Response> getResponses() {
			return wrapAll(Response.class, this.<MBatchItem>m().changeSet);
		}
	}

	@Implements(value = ModifyRequestFailure.class, isInAndroidSdk = false)
	public static class ShadowModifyRequestFailure extends Base {
		MFailure f() {
			return m();
		}

		@Implementation
		protected String getErrorCode() {
			return f().code;
		}

		@Implementation
		protected String getErrorMessage() {
			return f().message;
		}

		@Implementation
		protected String getInnerError() {
			return f().inner;
		}

		@Implementation
		protected String getCustomTag() {
			return f().tag;
		}

		@Implementation
		protected String getRequestURL() {
			return f().url;
		}

		@Implementation
		protected int getResponseCode() {
			return f().status;
		}

		@Implementation
		protected RequestType getRequestType() {
			return f().type;
		}
	}

	// ---- the Edm ----

	@Implements(value = Edm.class, isInAndroidSdk = false)
	public static class ShadowEdm extends Base {
		@Implementation
		protected EntityContainer getDefaultEntityContainer() {
			return wrap(EntityContainer.class, this.<MEdm>m().defaultContainer());
		}

		@Implementation
		protected List<EntityContainer> getEntityContainers() {
			return wrapAll(EntityContainer.class, this.<MEdm>m().containers);
		}

		@Implementation
		protected List<Namespace> getNamespaces() {
			return wrapAll(Namespace.class, this.<MEdm>m().ns);
		}
	}

	@Implements(value = Namespace.class, isInAndroidSdk = false)
	public static class ShadowNamespace extends Base {
		@Implementation
		protected String getName() {
			return this.<MNs>m().name;
		}

		@Implementation
		protected List<EntityType> getEntityTypes() {
			return wrapAll(EntityType.class, this.<MNs>m().entityTypes);
		}

		@Implementation
		protected List<ComplexType> getComplexTypes() {
			return wrapAll(ComplexType.class, this.<MNs>m().complexTypes);
		}
	}

	@Implements(value = EntityContainer.class, isInAndroidSdk = false)
	public static class ShadowEntityContainer extends Base {
		MContainer c() {
			return m();
		}

		@Implementation
		protected String getName() {
			return c().name;
		}

		@Implementation
		protected AssociationSet getAssociationSet(EntitySet es, NavigationProperty np) {
			MNav nav = model(np);
			for (MASet as : c().asets) {
				if (as.assoc == nav.rel) {
					return wrap(AssociationSet.class, as);
				}
			}
			return null;
		}

		@Implementation
		protected List<EntitySet> getEntitySets() {
			return wrapAll(EntitySet.class, c().sets);
		}
	}

	@Implements(value = EntitySet.class, isInAndroidSdk = false)
	public static class ShadowEntitySet extends Base {
		@Implementation
		protected EntityType getEntityType() {
			return wrap(EntityType.class, this.<MSet>m().type);
		}

		@Implementation
		protected String getName() {
			return this.<MSet>m().name;
		}
	}

	@Implements(value = AssociationSet.class, isInAndroidSdk = false)
	public static class ShadowAssociationSet extends Base {

		@Implementation
		protected EntitySet getEnd1EntitySet() {
			return wrap(EntitySet.class, this.<MASet>m().end1);
		}

		@Implementation
		protected EntitySet getEnd2EntitySet() {
			return wrap(EntitySet.class, this.<MASet>m().end2);
		}
	}

	@Implements(value = Association.class, isInAndroidSdk = false)
	public static class ShadowAssociation extends Base {
		MAssoc a() {
			return m();
		}

		@Implementation
		protected int jniGetEnd1Multiplicity() {
			return a().m1.getValue();
		}

		@Implementation
		protected int jniGetEnd2Multiplicity() {
			return a().m2.getValue();
		}

		@Implementation
		protected EntityType getEnd1EntityType() {
			return wrap(EntityType.class, a().end1);
		}

		@Implementation
		protected EntityType getEnd2EntityType() {
			return wrap(EntityType.class, a().end2);
		}
	}

	@Implements(value = StructuralType.class, isInAndroidSdk = false)
	public static class ShadowStructuralType extends Base {
		MType t() {
			return m();
		}

		@Implementation
		protected String getName() {
			return t().name;
		}

		@Implementation
		protected Namespace getNamespace() {
			return wrap(Namespace.class, t().ns);
		}

		@Implementation
		protected List<Property> getProperties() {
			return wrapAll(Property.class, t().props);
		}

		@Implementation
		protected List<ComplexTypeProperty> getComplexTypeProperties() {
			return wrapAll(ComplexTypeProperty.class, t().cprops);
		}
	}

	@Implements(value = EntityType.class, isInAndroidSdk = false)
	public static class ShadowEntityType extends ShadowStructuralType {
		@Implementation
		protected boolean isMediaEntity() {
			return t().media;
		}

		@Implementation
		protected List<NavigationProperty> getNavigationProperties() {
			return wrapAll(NavigationProperty.class, t().navs);
		}
	}

	@Implements(value = ComplexType.class, isInAndroidSdk = false)
	public static class ShadowComplexType extends ShadowStructuralType {
	}

	@Implements(value = Property.class, isInAndroidSdk = false)
	public static class ShadowProperty extends Base {
		MProp p() {
			return m();
		}

		@Implementation
		protected int jniGetType() {
			return p().type.getValue();
		}

		@Implementation
		protected String getName() {
			return p().name;
		}

		@Implementation
		protected boolean isNullable() {
			return p().nullable;
		}

		@Implementation
		protected boolean isKeyProperty() {
			return p().keyIndex >= 0;
		}
	}

	@Implements(value = ComplexTypeProperty.class, isInAndroidSdk = false)
	public static class ShadowComplexTypeProperty extends Base {
		@Implementation
		protected String getName() {
			return this.<MCProp>m().name;
		}

		@Implementation
		protected ComplexType getComplexType() {
			return wrap(ComplexType.class, this.<MCProp>m().type);
		}

		@Implementation
		protected boolean isNullable() {
			return this.<MCProp>m().nullable;
		}
	}

	@Implements(value = NavigationProperty.class, isInAndroidSdk = false)
	public static class ShadowNavigationProperty extends Base {
		@Implementation
		protected String getName() {
			return this.<MNav>m().name;
		}

		@Implementation
		protected int getFromRole() {
			return this.<MNav>m().fromRole;
		}

		@Implementation
		protected Association getRelationship() {
			return wrap(Association.class, this.<MNav>m().rel);
		}
	}

	// ---- instances and values ----

	@Implements(value = TypeInstance.class, isInAndroidSdk = false)
	public static class ShadowTypeInstance extends Base {
		MInst i() {
			return m();
		}

		@Implementation
		protected Value getProperty(Property p) {
			return wrap(Value.class, i().props.get(p.getName()));
		}

		@Implementation
		protected ComplexTypeInstance getComplexProperty(ComplexTypeProperty p) {
			return wrap(ComplexTypeInstance.class, i().complex.get(p.getName()));
		}

		@Implementation
		protected void setProperty(Property p, Value v) {
			i().props.put(p.getName(), model(v));
		}

		@Implementation
		protected void setComplexProperty(ComplexTypeProperty p, ComplexTypeInstance v) {
			i().complex.put(p.getName(), model(v));
		}
	}

	@Implements(value = ComplexTypeInstance.class, isInAndroidSdk = false)
	public static class ShadowComplexTypeInstance extends ShadowTypeInstance {
		@Implementation
		protected long jniAllocNew(ComplexType d, ArenaAllocator wsa) {
			return OfflineEngine.handle(new MInst(model(d)));
		}

		@Implementation
		protected boolean isNull() {
			return i().isNull;
		}

		@Implementation
		protected void setNull(boolean n) {
			i().isNull = n;
		}
	}

	@Implements(value = EntityTypeInstance.class, isInAndroidSdk = false)
	public static class ShadowEntityTypeInstance extends ShadowTypeInstance {
		MEntity e() {
			return m();
		}

		@Implementation
		protected String getEntityID() {
			return e().id;
		}

		@Implementation
		protected String getETag() {
			return e().etag;
		}

		@Implementation
		protected String getEditLink() {
			return e().editLink;
		}

		@Implementation
		protected String getMediaEditLink() {
			return e().type.media ? e().id + "/$value" : null;
		}

		@Implementation
		protected String getMediaReadLink() {
			return e().type.media ? e().id + "/$value" : null;
		}

		@Implementation
		protected String getMediaContentType() {
			return e().mediaType;
		}

		@Implementation
		protected String getMediaETag() {
			return e().mediaEtag;
		}

		@Implementation
		protected boolean isLocal() {
			return e().local;
		}

		@Implementation
		protected boolean isFromLocalRelationship() {
			return false;
		}

		@Implementation
		protected boolean isMediaStreamOffline() {
			return e().media != null;
		}

		@Implementation
		protected boolean inErrorState() {
			return e().error;
		}

		@Implementation
		protected boolean isDeleteError() {
			return e().deleteError;
		}

		@Implementation
		protected String getServerMediaReadLink() {
			return e().serverMediaLink;
		}

		@Implementation
		protected String getServerMediaEditLink() {
			return e().serverMediaLink;
		}

		@Implementation
		protected InlineEntities getInlineEntities(NavigationProperty p) {
			MNav nav = model(p);
			if (e().inline == null || !e().inline.containsKey(nav.name)) {
				return null;
			}
			MInline in = new MInline();
			in.multiplicity = nav.targetMultiplicity();
			in.entities = e().inline.get(nav.name);
			return wrap(InlineEntities.class, in);
		}
	}

	@Implements(value = ModifiedEntityTypeInstance.class, isInAndroidSdk = false)
	public static class ShadowModifiedEntityTypeInstance extends ShadowEntityTypeInstance {
		@Implementation
		protected long jniAllocNew(EntityType d, ArenaAllocator wsa) {
			return OfflineEngine.handle(new MEntity(model(d)));
		}

		@Implementation
		protected void setEntityID(String id) {
			e().id = id;
		}

		@Implementation
		protected void setEditLink(String link) {
			e().editLink = link;
		}

		@Implementation
		protected void setETag(String tag) {
			e().etag = tag;
		}

		@Implementation
		protected void addDeepEntity(NavigationProperty np, ModifiedEntityTypeInstance t) {
			e().deep.computeIfAbsent(np.getName(), k -> new ArrayList<>()).add(model(t));
		}

		@Implementation
		protected void addEntityBinding(NavigationProperty np, String id) {
			e().bindings.computeIfAbsent(np.getName(), k -> new ArrayList<>()).add(id);
		}
	}

	@Implements(value = InlineEntities.class, isInAndroidSdk = false)
	public static class ShadowInlineEntities extends Base {
		MInline in() {
			return m();
		}

		@Implementation
		protected int jniGetMultiplicity() {
			return in().multiplicity.getValue();
		}

		@Implementation
		protected int getNumberOfEntityTypeInstances() {
			return in().entities.size();
		}

		@Implementation
		protected EntityTypeInstance getEntityTypeInstance() {
			return in().entities.isEmpty() ? null : wrap(EntityTypeInstance.class, in().entities.get(0));
		}

		@Implementation
		protected List<EntityTypeInstance> getEntityTypeInstances() {
			return wrapAll(EntityTypeInstance.class, in().entities);
		}
	}

	@Implements(value = Value.class, isInAndroidSdk = false)
	public static class ShadowValue extends Base {
		MValue v() {
			return m();
		}

		private static long of(ValueType t, Object v) {
			return OfflineEngine.handle(new MValue(t, v));
		}

		@Implementation
		protected byte[] getBinary() {
			return (byte[]) v().v;
		}

		@Implementation
		protected boolean getBoolean() {
			return (Boolean) v().v;
		}

		@Implementation
		protected short getByte() {
			return ((Number) v().v).shortValue();
		}

		@Implementation
		protected long jniGetDatetime() {
			return (Long) v().v;
		}

		/** DateTimeOffset values are kept as "yyyy-MM-dd HH:mm:ss.SSS +hh:mm" (Value.dateTimeoffsetToString). */
		@Implementation
		protected Calendar getDatetimeOffset() {
			String s = v().string();
			int[] f = new int[7];
			String[] parts = s.substring(0, 23).split("[- :.]");
			for (int i = 0; i < 7; i++) {
				f[i] = Integer.parseInt(parts[i]);
			}
			int offset = Integer.parseInt(s.substring(25, 27)) * 60 + Integer.parseInt(s.substring(28, 30));
			return Value.partsToDateTimeoffset(f[0], f[1] - 1, f[2], f[3], f[4], f[5], f[6] * 1000L, s.charAt(24) == '-' ? -offset : offset);
		}

		@Implementation
		protected double getDouble() {
			return ((Number) v().v).doubleValue();
		}

		@Implementation
		protected float getFloat() {
			return ((Number) v().v).floatValue();
		}

		@Implementation
		protected String getGuid() {
			return v().string();
		}

		@Implementation
		protected byte getInt8() {
			return ((Number) v().v).byteValue();
		}

		@Implementation
		protected short getInt16() {
			return ((Number) v().v).shortValue();
		}

		@Implementation
		protected int getInt32() {
			return ((Number) v().v).intValue();
		}

		@Implementation
		protected long getInt64() {
			return ((Number) v().v).longValue();
		}

		@Implementation
		protected String getString() {
			return v().string();
		}

		@Implementation
		protected ValueType getType() {
			return v().type;
		}

		@Implementation
		protected static String jniToEdmUriLiteralForm(Value value, int edmType) {
			return OfflineEngine.<MValue>model(value).uriLiteral(EdmType.fromID(edmType));
		}

		@Implementation
		protected static String jniToEdmLiteralForm(Value value, int edmType) {
			// This stub ignores edmType and returns the value's plain string form, whereas the
			// native call formats the literal for the EDM type it is given.
			return OfflineEngine.<MValue>model(value).string();
		}

		@Implementation
		protected static long initBinary(ArenaAllocator a, byte[] b) {
			return of(ValueType.BINARY_TYPE, b);
		}

		@Implementation
		protected static long initBoolean(ArenaAllocator a, boolean b) {
			return of(ValueType.BOOLEAN_TYPE, b);
		}

		@Implementation
		protected static long initByte(ArenaAllocator a, byte b) {
			return of(ValueType.BYTE_TYPE, (short) (b & 0xff));
		}

		@Implementation
		protected static long initDatetime(ArenaAllocator a, long ms) {
			return of(ValueType.DATETIME_TYPE, ms);
		}

		@Implementation
		protected static long initDouble(ArenaAllocator a, double d) {
			return of(ValueType.DOUBLE_TYPE, d);
		}

		@Implementation
		protected static long initFloat(ArenaAllocator a, float f) {
			return of(ValueType.FLOAT_TYPE, f);
		}

		@Implementation
		protected static long initGuid(ArenaAllocator a, String s) {
			return of(ValueType.GUID_TYPE, s);
		}

		@Implementation
		protected static long initInt8(ArenaAllocator a, byte b) {
			return of(ValueType.INT8_TYPE, b);
		}

		@Implementation
		protected static long initInt16(ArenaAllocator a, short i) {
			return of(ValueType.INT16_TYPE, i);
		}

		@Implementation
		protected static long initInt32(ArenaAllocator a, int i) {
			return of(ValueType.INT32_TYPE, i);
		}

		@Implementation
		protected static long initInt64(ArenaAllocator a, long i) {
			return of(ValueType.INT64_TYPE, i);
		}

		@Implementation
		protected static long initString(ArenaAllocator a, String s) {
			return of(ValueType.STRING_TYPE, s);
		}

		@Implementation
		protected static long initEmpty(ArenaAllocator a) {
			return of(ValueType.NULL_TYPE, null);
		}
	}
}
