package ohm.lok.combathelper;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules that the jobs rest on, part by part.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void hitLocationNamesAllSixPlaces() {
		assertEquals(context.getString(R.string.loc5), Helper.getLocalizationString(context, 17).toString());
		assertEquals(context.getString(R.string.loc6), Helper.getLocalizationString(context, 19).toString());
		assertEquals(R.string.loc6, Helper.getLocalizationStringID(20));
		assertEquals(R.string.loc1, Helper.getLocalizationStringID(1));
		assertEquals(R.string.loc2, Helper.getLocalizationStringID(10));
		assertEquals(R.string.loc3, Helper.getLocalizationStringID(11));
		assertEquals(R.string.loc4, Helper.getLocalizationStringID(16));
		assertEquals(R.string.loc2, Helper.getLocalizationStringID(21));
	}
}
