package com.sap.smp.client.supportability.e2e.btxmodel;

import org.simpleframework.xml.Root;

/**
 * A screenshot attached to a transaction step; it carries no data yet.
 */
@Root(name = "Screenshot")
public class Screenshot {
}
