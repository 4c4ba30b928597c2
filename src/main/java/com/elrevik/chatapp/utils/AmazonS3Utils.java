/*
 * Builds one S3 client and one TransferUtility on top of it, each created on first use, shared by
 * the whole process and guarded by the class lock. The client uses an endpoint from the
 * chatapp.s3Endpoint system property, with a built-in default, plus path-style URLs and fixed
 * static credentials. Callers get the utility through getTransferUtility, which builds the client
 * if needed and uploads to the app's default bucket.
 */
package com.elrevik.chatapp.utils;

import android.content.Context;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.Request;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.handlers.AbstractRequestHandler;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;

public class AmazonS3Utils {
    /**
     * Read once when the class loads, so changing the property later has no effect.
     */
    private static final String S3_ENDPOINT = System.getProperty("chatapp.s3Endpoint", "http://127.0.0.1:4568");
    private static AmazonS3Client s3Client;
    private static TransferUtility transferUtility;

    private static synchronized AmazonS3Client getS3Client() {
        if (s3Client == null) {
            // Plain (not chunked) SigV4 with the payload hash header: the local S3 server stores aws-chunked bodies as they come.
            ClientConfiguration config = new ClientConfiguration().withSignerOverride("AWS4SignerType");
            s3Client = new AmazonS3Client(new BasicAWSCredentials("S3RVER", "S3RVER"), Region.getRegion(Regions.US_EAST_1), config);
            s3Client.addRequestHandler(new AbstractRequestHandler() {
                @Override
                public void beforeRequest(Request<?> request) {
                    request.addHeader("x-amz-content-sha256", "required");
                }
            });
            s3Client.setEndpoint(S3_ENDPOINT);
            // Path-style access puts the bucket name in the URL path rather than the host name, so
            // the endpoint needs no per-bucket host.
            s3Client.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build());
        }
        return s3Client;
    }

    public static synchronized TransferUtility getTransferUtility(Context context) {
        if (transferUtility == null) {
            transferUtility = TransferUtility.builder()
                    .context(context.getApplicationContext())
                    .s3Client(getS3Client())
                    .defaultBucket(AppConstants.AMAZON_S3_BUCKET_NAME)
                    .build();
        }
        return transferUtility;
    }
}
