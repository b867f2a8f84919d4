package com.tordania.solarsalestracker;

/**
 * Collection of constants for the AWS Resources accessed in this app.
 */
public class Constants {

    /**
     * Both values must be replaced with real identifiers before any AWS resource can be reached.
     */
    public static final String COGNITO_POOL_ID = "YOUR_COGNITO_POOL_ID";
    public static final String BUCKET_NAME = "YOUR_BUCKET_NAME";

    /*
     * Region of your Cognito identity pool ID.
     */
    public static final String COGNITO_POOL_REGION = "us-west-2";


    /**
     * The region of the Amazon S3 bucket. This is not
     * necessarily the same as the Region of the Cognito identity pool.
     */
    public static final String BUCKET_REGION = "us-west-2";

}
