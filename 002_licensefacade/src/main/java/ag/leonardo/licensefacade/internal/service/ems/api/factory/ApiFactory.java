package ag.leonardo.licensefacade.internal.service.ems.api.factory;

import ag.leonardo.licensefacade.api.ServiceConfiguration;
import ag.leonardo.licensefacade.internal.service.ems.api.rest.EmsLicensingServiceClient;

/**
 * Creates the clients of the licensing service.
 */
public final class ApiFactory {

    private ApiFactory() {}

    /** A client of the licensing service at the configured {@code getEmsServerUrl()}. */
    public static EmsLicensingServiceClient createLicensingServiceClient(final ServiceConfiguration config) {
        // A new client on every call. The URL is passed as given, even null, and is only checked
        // when isReachable builds a request.
        return new EmsLicensingServiceClient(config.getEmsServerUrl());
    }
}
