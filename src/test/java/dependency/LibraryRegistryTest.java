package dependency;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import l6.d_2;
import l6.e_2;

@RunWith(RobolectricTestRunner.class)
public class LibraryRegistryTest {

    @Test
    public void describeListsRegisteredLibraries() {
        Context context = RuntimeEnvironment.getApplication();
        e_2 container = new e_2(Arrays.asList(
                d_2.c(Context.class).e(c -> context).d(),
                LibraryComponents.component("core", "1.2"),
                LibraryComponents.componentWithExtractor("app", ctx -> ctx.getPackageName()),
                LibraryInfo.component()));

        LibraryInfoProvider info = container.a(LibraryInfoProvider.class);
        assertEquals("core/1.2 app/" + context.getPackageName(), info.describe());

        LibraryEnvironment.instance().libraries().add(LibraryVersion.create("env", "3"));
        try {
            assertEquals("core/1.2 app/" + context.getPackageName() + " env/3", info.describe());
        } finally {
            LibraryEnvironment.instance().libraries().clear();
        }
    }
}
