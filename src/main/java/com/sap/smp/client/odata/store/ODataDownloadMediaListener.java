/*
 * Callbacks for one media download, each given its execution: started, the server's result,
 * failure and finished.
 */
package com.sap.smp.client.odata.store;

import com.sap.smp.client.odata.exception.ODataException;

public interface ODataDownloadMediaListener {

	public void mediaDownloadStarted(ODataDownloadMediaExecution execution);

	public void mediaDownloadServerResponse(ODataDownloadMediaExecution execution, ODataDownloadMediaResult result);

	public void mediaDownloadFailed(ODataDownloadMediaExecution execution, ODataException exception);

	public void mediaDownloadFinished(ODataDownloadMediaExecution execution);
}
