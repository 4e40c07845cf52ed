/*
 * Checks the mode rules the OData request builders enforce. A change set rejects a Read single
 * with ReadRequestInChangeSet and accepts Create, Update, Patch and Delete singles, while a batch
 * rejects those same four modes with WrongRequestMode. Every request comes from one helper that
 * sets only the mode and the resource path.
 */
package com.sap.smp.client.odata.store.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.sap.smp.client.odata.exception.ODataContractViolationException;
import com.sap.smp.client.odata.exception.ODataException;
import com.sap.smp.client.odata.store.ODataRequestChangeSet;
import com.sap.smp.client.odata.store.ODataRequestParamSingle;
import com.sap.smp.client.odata.store.ODataRequestParamSingle.Mode;

import org.junit.Test;

/** The request builders an app uses: single requests, change sets and batches. */
public class ODataRequestBuildersTest {

	/**
	 * Builds a default single request carrying just the given mode and path, which is all the mode
	 * checks look at in this test.
	 */
	private static ODataRequestParamSingle single(Mode mode, String path) {
		ODataRequestParamSingle request = new ODataRequestParamSingleDefaultImpl();
		request.setMode(mode);
		request.setResourcePath(path);
		return request;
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
		// The rejected read must not be stored, so the count of four below holds only the modify
		// singles.
		assertEquals(0, changeSet.size());

		ODataRequestParamBatchDefaultImpl batch = new ODataRequestParamBatchDefaultImpl();
		// Each turn adds the mode to the change set and tries a new single of the same mode on the
		// batch, so the set grows by one per turn and the batch stays empty.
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
