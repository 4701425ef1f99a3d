/*
 * Checks that NamedFlagImpl is enabled only when its named class can be loaded, and
 * ContextNamedFlagImpl only when the app holds its permission. The permission is granted between
 * creating two flags with the same arguments, and the earlier one stays disabled. Each flag's
 * state is therefore fixed when create runs, not read on every isEnabled call.
 */
package identity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NamedFlagTest {

    @Test
    public void flagsAreReadOnceAtCreation() {
        NamedFlag present = NamedFlagImpl.create("json", "org.json.JSONObject");
        assertTrue(present.isEnabled());
        assertFalse(NamedFlagImpl.create("absent", "com.example.NoSuchClass").isEnabled());

        Application app = RuntimeEnvironment.getApplication();
        String permission = "com.google.android.gms.permission.AD_ID";
        ContextNamedFlag before = ContextNamedFlagImpl.create(app, "ad id", permission);
        shadowOf(app).grantPermissions(permission);
        ContextNamedFlag after = ContextNamedFlagImpl.create(app, "ad id", permission);
        assertFalse(before.isEnabled());
        assertTrue(after.isEnabled());
    }
}
