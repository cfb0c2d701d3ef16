package com.singular.sdk.internal;

import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.singular.sdk.SingularConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The first read of a process loads the store; surefire gives each test class its own JVM, so
 * nothing is loaded before this test.
 */
@RunWith(RobolectricTestRunner.class)
public class UserDetailsPayloadLoadTest {

    @Test
    public void unparsableStoredPayloadReadsAsNullAndIsRemoved() {
        Application app = RuntimeEnvironment.getApplication();
        SingularInstance.initialize(app, new SingularConfig());
        SharedPreferences store = app.getSharedPreferences("singular-pref-session", Context.MODE_PRIVATE);
        store.edit().putString("user_details_payload", "{not json").commit();

        assertNull(UserDetailsManager.getInstance().getUserDetailsPayloadForRequest());
        assertNull(store.getString("user_details_payload", null));
    }
}
