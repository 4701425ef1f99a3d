package example;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Hands the example host to Robolectric's runner: `mvn -q -Pexample test`. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
public class ExampleRun {

    /**
     * Robolectric creates ExampleApp as the application, so onCreate has started the server before
     * this runs.
     */
    @Test
    public void run() throws Exception {
        ((ExampleApp) RuntimeEnvironment.getApplication()).runParts();
    }
}
