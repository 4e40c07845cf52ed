package com.sap.smp.client.mobileplace;

import java.io.Serializable;

/**
 * Configuration parameters downloaded from MobilePlace: either {@link IValidConfigurationParameters}
 * or {@link IInvalidConfigurationParameters}.
 */
public interface IConfigurationParameters extends Serializable {
}
