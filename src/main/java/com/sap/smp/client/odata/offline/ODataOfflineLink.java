package com.sap.smp.client.odata.offline;

import com.sap.smp.client.odata.ODataLink;
import com.sap.smp.client.odata.metadata.AnnotationName;

import java.util.Map;

/**
 * A link read from the offline store, with its offline annotations (the map is kept as given, so
 * later entries show).
 */
public class ODataOfflineLink implements ODataLink {
	private final String resourcePath;
	private final Map<AnnotationName, String> annotations;

	public ODataOfflineLink(String resourcePath, Map<AnnotationName, String> annotations) {
		this.resourcePath = resourcePath;
		this.annotations = annotations;
	}

	@Override
	public String getResourcePath() {
		return resourcePath;
	}

	public Map<AnnotationName, String> getAnnotations() {
		return annotations;
	}
}
