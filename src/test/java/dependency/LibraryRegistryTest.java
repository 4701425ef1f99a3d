/*
 * Builds a component container holding a Context, two library components and
 * LibraryInfo.component(), and checks that LibraryInfoProvider.describe joins name/version pairs
 * with spaces. A version can be fixed or come from an extractor given the Context. A version is
 * then added to the process-wide LibraryEnvironment list, which describe is expected to append
 * last. The list is cleared in finally so later tests do not see it.
 */
package dependency;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentContainer;

@RunWith(RobolectricTestRunner.class)
public class LibraryRegistryTest {

    @Test
    public void describeListsRegisteredLibraries() {
        Context context = RuntimeEnvironment.getApplication();
        ComponentContainer container = new ComponentContainer(Arrays.asList(
                Component.builder(Context.class).factory(c -> context).build(),
                LibraryComponents.component("core", "1.2"),
                LibraryComponents.componentWithExtractor("app", ctx -> ctx.getPackageName()),
                LibraryInfo.component()));

        LibraryInfoProvider info = container.get(LibraryInfoProvider.class);
        assertEquals("core/1.2 app/" + context.getPackageName(), info.describe());

        LibraryEnvironment.instance().libraries().add(LibraryVersion.create("env", "3"));
        try {
            assertEquals("core/1.2 app/" + context.getPackageName() + " env/3", info.describe());
        } finally {
            LibraryEnvironment.instance().libraries().clear();
        }
    }
}
