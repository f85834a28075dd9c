/*
 * Checks that the app's string resources load under Robolectric by reading the app name through
 * the test application.
 */
package at.g4g.shakeit;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    @Test
    public void appStringsLoadFromRes() {
        assertEquals("ShakeIt", RuntimeEnvironment.getApplication().getString(R.string.app_name));
    }
}
