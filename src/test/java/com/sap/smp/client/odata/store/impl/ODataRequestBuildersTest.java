package com.sap.smp.client.odata.store.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.sap.smp.client.odata.exception.ODataContractViolationException;
import com.sap.smp.client.odata.exception.ODataException;
import com.sap.smp.client.odata.impl.ODataEntityDefaultImpl;
import com.sap.smp.client.odata.store.ODataRequestChangeSet;
import com.sap.smp.client.odata.store.ODataRequestParamSingle;
import com.sap.smp.client.odata.store.ODataRequestParamSingle.Mode;

import org.junit.Test;

/** The request builders an app uses: single requests, change sets and batches. */
public class ODataRequestBuildersTest {

	private static ODataRequestParamSingle single(Mode mode, String path) {
		ODataRequestParamSingle request = new ODataRequestParamSingleDefaultImpl();
		request.setMode(mode);
		request.setResourcePath(path);
		return request;
	}

	@Test
	public void batchHoldsReadsAndChangeSetsInOrder() throws ODataException {
		ODataRequestParamSingle create = single(Mode.Create, "Products");
		create.setPayload(new ODataEntityDefaultImpl("Demo.Product"));
		create.setContentID("1");
		create.getCustomHeaders().put("X-Test", "yes");
		ODataRequestChangeSet changeSet = new ODataRequestChangeSetDefaultImpl();
		changeSet.add(create);
		changeSet.add(single(Mode.Delete, "$1"));

		ODataRequestParamBatchDefaultImpl batch = new ODataRequestParamBatchDefaultImpl();
		ODataRequestParamSingle read = single(Mode.Read, "Products");
		batch.add(read);
		batch.add(changeSet);
		batch.getCustomHeaders().put("X-Batch", "1");
		batch.setCustomTag("tag");

		assertEquals(2, batch.size());
		assertSame(read, batch.get(0));
		assertSame(changeSet, batch.get(1));
		assertEquals(2, changeSet.size());
		assertSame(create, changeSet.get(0));
		assertEquals("$1", changeSet.get(1).getResourcePath());
		assertEquals("yes", create.getCustomHeaders().get("X-Test"));
		assertEquals("1", batch.getCustomHeaders().get("X-Batch"));
		assertEquals("tag", batch.getCustomTag());
		// the stores send each mode as the HTTP method of this name
		assertEquals("POST GET PUT PATCH DELETE", Mode.Create.getHttpMethod() + " " + Mode.Read.getHttpMethod() + " "
				+ Mode.Update.getHttpMethod() + " " + Mode.Patch.getHttpMethod() + " " + Mode.Delete.getHttpMethod());
		assertSame(Mode.Create, Mode.getMode("post"));
	}

	@Test
	public void changeSetTakesNoReadAndBatchTakesOnlyReadSingles() throws ODataException {
		ODataRequestChangeSet changeSet = new ODataRequestChangeSetDefaultImpl();
		try {
			changeSet.add(single(Mode.Read, "Products"));
			fail("read accepted in change set");
		} catch (ODataContractViolationException e) {
			assertEquals(ODataContractViolationException.ErrorCode.ReadRequestInChangeSet, e.getErrorCode());
		}
		assertEquals(0, changeSet.size());

		ODataRequestParamBatchDefaultImpl batch = new ODataRequestParamBatchDefaultImpl();
		for (Mode mode : new Mode[] { Mode.Create, Mode.Update, Mode.Patch, Mode.Delete }) {
			changeSet.add(single(mode, "Products(1)"));
			try {
				batch.add(single(mode, "Products(1)"));
				fail(mode + " accepted outside a change set");
			} catch (ODataContractViolationException e) {
				assertEquals(ODataContractViolationException.ErrorCode.WrongRequestMode, e.getErrorCode());
			}
		}
		assertEquals(4, changeSet.size());
		assertEquals(0, batch.size());
	}
}
