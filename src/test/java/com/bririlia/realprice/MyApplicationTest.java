package com.bririlia.realprice;

import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyApplicationTest {
    @Test
    public void applicationStartsAsAndroidStartsIt() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyApplication);
    }
}
