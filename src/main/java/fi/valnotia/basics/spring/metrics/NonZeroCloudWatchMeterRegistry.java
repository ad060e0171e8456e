/*
 * Publishes Micrometer meters to CloudWatch but keeps zero values out of every PutMetricData call.
 * The constructor wraps the given async client in NonZeroClient before passing it to the parent
 * registry. The parent builds each request as usual, and the wrapper filters it just before it is
 * sent.
 */
package fi.valnotia.basics.spring.metrics;

import io.micrometer.cloudwatch2.CloudWatchConfig;
import io.micrometer.cloudwatch2.CloudWatchMeterRegistry;
import io.micrometer.core.instrument.Clock;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import software.amazon.awssdk.services.cloudwatch.CloudWatchAsyncClient;
import software.amazon.awssdk.services.cloudwatch.model.MetricDatum;
import software.amazon.awssdk.services.cloudwatch.model.PutMetricDataRequest;
import software.amazon.awssdk.services.cloudwatch.model.PutMetricDataResponse;

/**
 * CloudWatch registry that leaves the values that are zero out of what it publishes.
 */
public class NonZeroCloudWatchMeterRegistry extends CloudWatchMeterRegistry {

    public NonZeroCloudWatchMeterRegistry(CloudWatchConfig config, Clock clock, CloudWatchAsyncClient client) {
        // The wrapper is made here, before super runs, so the parent registry never holds the
        // unfiltered client.
        super(config, clock, new NonZeroClient(client));
    }

    /**
     * Passes each put on without the data whose value is zero, and skips a put left empty.
     */
    private record NonZeroClient(CloudWatchAsyncClient client) implements CloudWatchAsyncClient {
        @Override
        public CompletableFuture<PutMetricDataResponse> putMetricData(PutMetricDataRequest request) {
            // A datum with a null value is kept, so only an explicit zero is dropped. For example,
            // values 0, 3 and null leave 3 and null.
            List<MetricDatum> nonZero = request.metricData().stream().filter(d -> d.value() == null || d.value() != 0).toList();
            // When every datum was zero, no call is made and a completed future with an empty
            // response is returned. Otherwise the request is rebuilt with only the remaining data.
            return nonZero.isEmpty() ? CompletableFuture.completedFuture(PutMetricDataResponse.builder().build())
                    : client.putMetricData(request.toBuilder().metricData(nonZero).build());
        }

        /**
         * The service name comes from the wrapped client, so the wrapper reports the same service.
         */
        @Override
        public String serviceName() {
            return client.serviceName();
        }

        /**
         * Closing the wrapper closes the wrapped client, which the registry then no longer owns
         * separately.
         */
        @Override
        public void close() {
            client.close();
        }
    }
}
