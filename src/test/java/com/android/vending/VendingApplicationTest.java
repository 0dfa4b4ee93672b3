/*
 * Checks that the test host starts a VendingApplication, and that ServiceLocator then returns that
 * same application instance and a CacheManagerImpl as its cache manager.
 */
package com.android.vending;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.android.vending.cache.CacheManagerImpl;
import com.google.android.gsf.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class VendingApplicationTest {
    @Test
    public void hostStartsApplicationWhichInitialisesServiceLocator() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof VendingApplication);
        assertSame(RuntimeEnvironment.getApplication(), ServiceLocator.getVendingApplication());
        assertTrue(ServiceLocator.getCacheManager() instanceof CacheManagerImpl);
    }
}
