package com.dalvolor.storagemanager;

/**
 * Status codes returned in result JSON and plugin callbacks. Negative values are failures, while
 * zero and positive values are non-failure outcomes.
 */
public class KMPFStorageManagerErrorCode {
    // Common error code of storage manager
    public static int KMPF_REQ_SUCCESS                      = 0;
    public static int KMPF_REQ_NO_ERROR                     = 1;
    public static int KMPF_REQ_CANCEL                       = 2;
    public static int KMPF_REQ_PARAM_ERROR                  = -1;
    public static int KMPF_REQ_NOT_INITIALIZED              = -2;
    // Android error code of storage manager
    public static int KMPF_FOLDER_CREATE_ERROR              = -3;
    public static int KMPF_REQ_ERROR                        = -6;
    // Java script error code
    public static int JS_NEGATIVE_ERROR_RESERVE             = -10000;
    public static int JS_POSITIVE_ERROR_RESERVE             = 10000;
}
