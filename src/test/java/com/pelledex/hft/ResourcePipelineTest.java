/*
 * Checks that the test application has the expected package name and that the R.string.http_error
 * constant resolves to the packaged network-error text.
 */
package com.pelledex.hft;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcePipelineTest {
    @Test
    public void committedRConstantResolvesInPackagedResources() {
        assertEquals("com.pelledex.hft", RuntimeEnvironment.getApplication().getPackageName());
        assertEquals("网络连接失败，请检查网络",
                RuntimeEnvironment.getApplication().getString(R.string.http_error));
    }
}
