/*
 * Checks that a plain launcher start of the main screen loads Const.HOST_URL.
 */
package ee.fm.delfi;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AppStartTest extends AppTestBase {

    @Test
    public void launcherStartsMainScreenLoadingHostUrl() {
        assertEquals(Const.HOST_URL, lastUrl(startMain(null).get()));
    }
}
