/*
 * Walks every nested class of the generated R class by reflection and checks that each int id
 * resolves, through the app's Resources, to the same type and entry name as its field. Style field
 * names use underscores where the resource names have dots, so those are turned back before the
 * comparison.
 */
package app.melvavik.p03dae28353b6485a9b235a40f09397de;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RTest {
    @Test
    public void eachCommittedIdNamesItsResource() throws Exception {
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        for (Class<?> type : R.class.getDeclaredClasses()) {
            for (Field field : type.getDeclaredFields()) {
                // The fields are static, so null stands in for the instance.
                int id = field.getInt(null);
                String name = type.getSimpleName().equals("style") ? field.getName().replace('_', '.') : field.getName();
                assertEquals(type.getSimpleName() + "/" + name, resources.getResourceTypeName(id) + "/" + resources.getResourceEntryName(id));
            }
        }
    }
}
