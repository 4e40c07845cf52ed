/*
 * Checks the CSDL metadata parser and the JSON value reader on test resources under /xscript. V4
 * metadata is parsed with a fetcher that loads referenced documents from the same resource folder
 * and records each url it is asked for. V2 and V4 JSON feeds are read as entity lists against the
 * parsed metadata, through a DataContext set to the expected entity set. Property values are read
 * through each entity's own type, either as strings with value() or as raw objects with value0().
 */
package com.sap.xscript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sap.xscript.csdl.CsdlDocument;
import com.sap.xscript.csdl.CsdlFetcher;
import com.sap.xscript.csdl.CsdlParser;
import com.sap.xscript.data.Annotation;
import com.sap.xscript.data.ComplexValue;
import com.sap.xscript.data.DataContext;
import com.sap.xscript.data.DataType;
import com.sap.xscript.data.DataValueList;
import com.sap.xscript.data.EntityType;
import com.sap.xscript.data.EntityValue;
import com.sap.xscript.data.EntityValueList;
import com.sap.xscript.data.EnumType;
import com.sap.xscript.data.LocalDateTime;
import com.sap.xscript.data.UrlConventions;
import com.sap.xscript.json.JsonObject;
import com.sap.xscript.json.JsonReader;
import com.sap.xscript.json.JsonValue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/**
 * The branches of the OData parser component that the store tests don't reach: V4 metadata, and
 * V2 and V4 JSON feeds read into values.
 */
@RunWith(RobolectricTestRunner.class)
public class XscriptParserTest {
	/**
	 * The delimiter \A matches only the start of input, so next() returns the whole resource; a
	 * missing resource gives a null stream, which Scanner rejects with a NullPointerException.
	 */
	private static String text(String name) {
		InputStream in = XscriptParserTest.class.getResourceAsStream("/xscript/" + name);
		return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
	}

	private static CsdlDocument v2() {
		CsdlParser parser = new CsdlParser();
		parser.setCsdlOptions(257);
		return parser.parse(text("v2-metadata.xml"), "");
	}

	/**
	 * Static and never cleared, so it gathers every url fetched across all v4() calls in the run;
	 * tests only check that a url is present.
	 */
	private static final List<String> fetched = new ArrayList<String>();

	private static CsdlDocument v4() {
		CsdlParser parser = new CsdlParser();
		// Each reference url is treated as a resource name under /xscript/, so "core.xml" must
		// exist beside the metadata file.
		parser.setCsdlFetcher(new CsdlFetcher() {
			@Override
			public String fetch(String url) {
				fetched.add(url);
				return text(url);
			}
		});
		return parser.parse(text("v4-metadata.xml"), "");
	}

	/**
	 * Gives a value's toString, or null when the property holds none; value0 below returns the raw
	 * object for casting.
	 */
	private static Object value(EntityValue entity, String property) {
		Object value = entity.getValue(entity.getEntityType().getProperty(property));
		return value == null ? null : value.toString();
	}

	@Test
	public void v4MetadataGivesEnumsTermsAnnotationsAndReferences() {
		CsdlDocument csdl = v4();
		assertEquals(400, csdl.getVersionCode());
		// The V4 metadata references another document, which the parser loads through the fetcher.
		assertTrue(fetched.contains("core.xml"));
		EntityType person = csdl.getEntityType("self.Person");
		assertEquals("People.Model.Person", person.getQualifiedName());
		assertEquals(8, person.getProperty("Age").getType().getCode());
		assertEquals(22, person.getProperty("Born").getType().getCode());
		EnumType color = (EnumType) person.getProperty("Color").getType();
		assertEquals(3, color.getMemberList().length());
		assertEquals("Color", color.getLocalName());
		DataType emails = person.getProperty("Emails").getType();
		assertEquals(76, emails.getCode());
		assertEquals(1, emails.getItemType().getCode());
		assertTrue(person.getProperty("Friends").getType().isEntityList());
		// The get(0) and get(1) lookups rely on annotations keeping the order in which the
		// metadata lists them.
		Annotation description = person.getAnnotationList().get(0);
		assertEquals("Org.OData.Core.V1.Description", description.getTerm().getQualifiedName());
		assertEquals("Description", description.getTerm().getLocalName());
		assertEquals("A person", description.getValue().toString());
		Annotation login = person.getProperty("UserName").getAnnotationList().get(0);
		assertEquals("Login", login.getValue().toString());
		assertEquals(17, person.getProperty("UserName").getAnnotationList().get(1).getValue().getDataType().getCode());
		Annotation searchable = csdl.getEntitySet("People").getAnnotationList().get(0);
		assertEquals("true", searchable.getValue().toString());
		assertEquals("EntitySet", searchable.getTerm().getAppliesTo().get(0));
		// The second annotation on People holds a list of paths; its first item is the property
		// path "Age".
		DataValueList paths = (DataValueList) csdl.getEntitySet("People").getAnnotationList().get(1).getValue();
		assertEquals(83, paths.get(0).getDataType().getCode());
		assertEquals("Age", paths.get(0).toString());
		assertEquals("GET", csdl.getDataMethod("GetOldest").getHttpMethod());
		assertTrue(csdl.getDataMethod("GetOldest").getReturnType().isEntity());
		assertEquals("POST", csdl.getDataMethod("ResetAll").getHttpMethod());
		assertEquals(17, csdl.getDataMethod("ResetAll").getParameters().get(0).getType().getCode());
	}

	/**
	 * Shared checks on the first product of a feed: etag, edit link, a decimal that keeps its
	 * scale ("12.50", not "12.5"), a time of day with a fraction, and a complex Address value.
	 */
	private static void checkFirstProduct(EntityValue first) {
		assertEquals("W/\"7\"", first.getEntityTag());
		assertEquals("Products(1)", first.getEditLink());
		assertEquals("1", value(first, "ID"));
		assertEquals("12.50", value(first, "Price"));
		LocalDateTime released = (LocalDateTime) first.getValue(first.getEntityType().getProperty("Released"));
		assertEquals(12, released.getHour());
		// 250000 nanoseconds is a fraction of 0.00025 seconds, so the fraction must be kept to
		// microsecond precision.
		assertEquals(250000, released.getNano());
		ComplexValue address = (ComplexValue) first.getValue(first.getEntityType().getProperty("Address"));
		// The property is looked up on the complex value's own type, not on the entity type.
		assertEquals("Main St 1", address.getValue(((com.sap.xscript.data.ComplexType) address.getDataType()).getProperty("Street")).toString());
	}

	@Test
	public void v2JsonFeedReadsTheSameValues() {
		CsdlDocument csdl = v2();
		// The expected entity set is how the reader learns which set the feed's entries belong to.
		DataContext context = new DataContext(csdl).withExpected(csdl.getEntitySet("Products"));
		EntityValueList list = (EntityValueList) JsonValue.parseDocument((JsonObject) JsonReader.read(text("v2-products.json")),
			DataType.listOf(csdl.getEntityType("Demo.Product")), context);
		assertEquals(2, list.length());
		// The next link is kept as the feed gives it, relative to the service.
		assertEquals("Products?$skiptoken=2", list.getNextLink());
		checkFirstProduct(list.get(0));
		assertEquals("Products(1)/Category", ((EntityValue) value0(list.get(0), "Category")).getReadLink());
		EntityValue category = (EntityValue) value0(list.get(1), "Category");
		assertEquals("Categories(5)", category.getEditLink());
		// The category's Products were not expanded in the feed, so the list is only marked
		// deferred.
		assertTrue(((EntityValueList) value0(category, "Products")).isDeferred());
	}

	private static Object value0(EntityValue entity, String property) {
		return entity.getValue(entity.getEntityType().getProperty(property));
	}

	@Test
	public void v4JsonFeedReadsValuesCanonicalLinksAndRemovedEntries() {
		CsdlDocument csdl = v4();
		DataContext context = new DataContext(csdl).withExpected(csdl.getEntitySet("People"));
		EntityValueList list = (EntityValueList) JsonValue.parseDocument((JsonObject) JsonReader.read(text("v4-people.json")),
			DataType.listOf(csdl.getEntityType("People.Model.Person")), context);
		assertEquals("People?$skiptoken=1", list.getNextLink());
		// A V4 feed can carry a delta link as well as a next link.
		assertEquals("People?$deltatoken=9", list.getDeltaLink());
		EntityValue russell = list.get(0);
		assertEquals("W/\"1\"", russell.getEntityTag());
		assertEquals(8, russell.getValue(russell.getEntityType().getProperty("Age")).getDataType().getCode());
		assertEquals("1975-03-01", value(russell, "Born"));
		assertEquals("Blue", value(russell, "Color"));
		assertEquals(2, ((DataValueList) value0(russell, "Emails")).length());
		// The canonical URL is built from the entity's key, without the service root.
		assertEquals("People('russell')", UrlConventions.formatCanonical(russell, context));
		EntityValue scott = ((EntityValueList) value0(russell, "Friends")).get(0);
		assertEquals("http://host/svc/People('scott')", scott.getEntityId());
		// Scott's Age is absent from the nested entry, so the value reads as null.
		assertNull(value(scott, "Age"));
		// The second entry of the feed is a removed entry; it stays in the list, flagged as
		// deleted, and keeps its id.
		assertTrue(list.get(1).isDeleted());
		assertEquals("http://host/svc/People('gone')", list.get(1).getEntityId());
	}
}
