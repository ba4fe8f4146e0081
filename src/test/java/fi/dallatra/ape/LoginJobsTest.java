package fi.dallatra.ape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {
	private AppDriver driver;

	@After
	public void tearDown() {
		if (driver != null) driver.stop();
	}

	@Test
	public void loginOpensMainWithSessionIds() throws Exception {
		driver = new AppDriver(true);
		driver.start();
		MainActivity main = driver.login("1001", "2468");
		assertNotNull(main);
		assertNotNull(driver.server.waitFor("AUTH", 1000));
		assertEquals(12, AppGlobals.getDefaultComm().getSessionInfo().CarId);
	}
}
