package taldato.dianbao;

import org.junit.After;

/** The app's tests: each closes what it started (TestBackend.close). */
public abstract class AppTest {
    @After
    public void closeTheApp() {
        TestBackend.close();
    }
}
