package ag.leonardo.licensefacade.internal.service.ems.api.rest;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Client of the licensing service at the configured URL.
 */
public class EmsLicensingServiceClient {

    private static final Logger LOGGER = LogManager.getLogger(EmsLicensingServiceClient.class);

    /**
     * The same limit applies to connecting and again to waiting for the response.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(5);

    /** Shared by every probe: a client holds a selector thread and a connection pool. */
    private static final HttpClient CLIENT = HttpClient.newBuilder().connectTimeout(TIMEOUT).build();

    private final String serviceUrl;

    /**
     * @param serviceUrl  the base URL of the licensing service.
     */
    public EmsLicensingServiceClient(final String serviceUrl) {
        this.serviceUrl = serviceUrl;
    }

    /**
     * Whether the service answers an HTTP request within a short timeout, whatever its status.
     */
    public boolean isReachable() {
        try {
            final HttpRequest request = HttpRequest.newBuilder(URI.create(serviceUrl)).timeout(TIMEOUT).GET().build();
            // Any status, even 500, counts as reachable, and the body is discarded unread.
            final int status = CLIENT.send(request, HttpResponse.BodyHandlers.discarding()).statusCode();
            LOGGER.debug(() -> "Licensing service " + serviceUrl + " answered HTTP " + status);
            return true;
        } catch (final IOException | IllegalArgumentException e) {
            LOGGER.info(() -> "Licensing service " + serviceUrl + " is unreachable: " + e);
            return false;
        } catch (final InterruptedException e) {
            // Restores the interrupt flag so the caller still sees the interruption.
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /** The base URL of the licensing service. */
    public String serviceUrl() {
        return serviceUrl;
    }
}
