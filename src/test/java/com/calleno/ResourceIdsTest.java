/*
 * Reflects over every nested class of R, looks each int id up in the packaged resources and checks
 * that the resolved name matches the field's type and name. Ids that do not resolve are skipped,
 * so a minimum count guards against a run in which almost nothing matched.
 */
package com.calleno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * The packaged resources keep the numbers the committed R.java gives them.
 */
@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {

	@Test
	public void everyPackagedResourceHasItsRNumber() throws Exception {
		Resources resources = RuntimeEnvironment.getApplication().getResources();
		int resolved = 0;
		for (Class<?> type : R.class.getDeclaredClasses()) {
			// Styleable fields hold attribute arrays and attribute indexes, not resource ids.
			if (type == R.styleable.class) {
				continue;
			}
			for (Field field : type.getFields()) {
				// Only static int constants are resource ids; int arrays and other fields are
				// passed over.
				if (!Modifier.isStatic(field.getModifiers()) || field.getType() != int.class) {
					continue;
				}
				String name;
				try {
					name = resources.getResourceName(field.getInt(null));
				} catch (Resources.NotFoundException e) {
					// An id with no packaged resource is skipped rather than failed.
					continue;
				}
				assertEquals("com.calleno:" + type.getSimpleName() + "/" + field.getName(), name);
				resolved++;
			}
		}
		// A floor above 250 so that a run resolving almost nothing still fails.
		assertTrue("only " + resolved + " resources resolved", resolved > 250);
	}
}
