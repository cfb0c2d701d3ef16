package com.singular.sdk.internal;

import android.content.Context;

import com.singular.sdk.SingularConfig;

/**
 * The library's running instance, created by {@link #initialize} from the app's Context and
 * {@link SingularConfig}.
 */
public class SingularInstance {

    private static final SingularLog logger = SingularLog.getLogger(SingularInstance.class.getSimpleName());
    private static volatile SingularInstance instance;

    private final Context context;
    private final Boolean limitDataSharing;

    private SingularInstance(Context context, SingularConfig config) {
        this.context = context.getApplicationContext();
        this.limitDataSharing = config.limitDataSharing;
    }

    /**
     * Starts the library: an app calls this once with its Context and SingularConfig.
     */
    public static synchronized SingularInstance initialize(Context context, SingularConfig config) {
        instance = new SingularInstance(context, config);
        UserDetailsManager.getInstance().applyFromSingularConfig(config);
        return instance;
    }

    public static SingularInstance getInstance() {
        return instance;
    }

    public Context getContext() {
        return context;
    }

    public Boolean getLimitDataSharing() {
        return limitDataSharing;
    }

    /** The library has no reporting layer, so an error code is logged. */
    public static void collectError(String code) {
        logger.error("collectError: " + code);
    }
}
