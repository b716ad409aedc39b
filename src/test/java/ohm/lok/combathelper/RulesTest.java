/*
 * Checks the parts the jobs rest on, each called directly rather than through the screens. These
 * are Helper's lookups and texts, SimpleNPC's stats, damage, modifiers and rounds, weapon damage
 * text, and the application's weapon and arcane tables. They also cover an NPC read back under a
 * fresh class loader, combat ordering and the two picker dialogs. The dialog tests borrow
 * JobsTest's launch, dialog, press and wheel helpers. The combat test starts PerformCombat
 * straight from an intent holding an NPC list.
 */
package ohm.lok.combathelper;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static ohm.lok.combathelper.JobsTest.dialog;
import static ohm.lok.combathelper.JobsTest.press;
import static ohm.lok.combathelper.JobsTest.wheel;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.NumberPicker;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.lang.reflect.Method;
import java.util.ArrayList;

import kankan.wheel.widget.WheelView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ohm.lok.combathelper.SimpleNPC.TraitLevel;
import ohm.lok.combathelper.SimpleNPC.Type;
import ohm.util.Dice;

/**
 * The rules that the jobs rest on, part by part.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
	/**
	 * The application under test, so getString reads the same resources the code uses.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void hitLocationNamesAllSixPlaces() {
		assertEquals(context.getString(R.string.loc5), Helper.getLocalizationString(context, 17).toString());
		assertEquals(context.getString(R.string.loc6), Helper.getLocalizationString(context, 19).toString());
		// Expected places by roll: 1 gives loc1, 10 loc2, 11 loc3, 16 loc4, 17 loc5, 19 and 20
		// loc6. A roll of 21 gives loc2 again.
		assertEquals(R.string.loc6, Helper.getLocalizationStringID(20));
		assertEquals(R.string.loc1, Helper.getLocalizationStringID(1));
		assertEquals(R.string.loc2, Helper.getLocalizationStringID(10));
		assertEquals(R.string.loc3, Helper.getLocalizationStringID(11));
		assertEquals(R.string.loc4, Helper.getLocalizationStringID(16));
		assertEquals(R.string.loc2, Helper.getLocalizationStringID(21));
	}

	@Test
	public void npcLevelIsClampedAndStatsFollowLevelAndType() {
		// The second argument is the level. The test expects 0 to become 1 and 12 to become 8,
		// with name and stats taken from the matching template.
		final SimpleNPC fighter = new SimpleNPC(1, 0, Type.Fighter);
		assertEquals(1, fighter.getLevel());
		assertEquals("J.D.", fighter.getName());
		final int[] skills = { 16, 13, 10, 6 };
		for (TraitLevel level : TraitLevel.values()) {
			// Skills by TraitLevel order Top, High, Med, Low: 16, 13, 10, 6 for a level-1 fighter.
			assertEquals(skills[level.ordinal()], fighter.getSkill(level));
		}
		assertEquals(15, fighter.getTotalHP());
		assertEquals(13, fighter.getTotalMP());
		assertEquals(15, fighter.getCurrentSP());
		// Initiative is Low skill plus a roll, so it always exceeds the Low skill.
		assertTrue(fighter.getCurrentIni() > fighter.getSkill(TraitLevel.Low));
		assertFalse(fighter.canCast());
		assertNull(fighter.getArcane());

		final SimpleNPC mage = new SimpleNPC(2, 12, Type.Mage);
		assertEquals(8, mage.getLevel());
		assertEquals("Hulk", mage.getName());
		assertEquals(31, mage.getTotalHP());
		assertEquals(55, mage.getTotalMP());
		assertTrue(mage.canCast());
		// At level 8 a fighter has 55 total HP, where the mage template has 31.
		assertEquals(55, new SimpleNPC(3, 8, Type.Fighter).getTotalHP());
	}

	@Test
	public void stunModifierFollowsTheStaminaLeft() {
		final SimpleNPC npc = new SimpleNPC(1, 1, Type.Fighter);
		npc.setTotalHP(100);
		// With total HP 100, SP reads as a percentage: above 75 gives 0, 51 to 75 gives -2, 26 to
		// 50 gives -4, 1 to 25 gives -8, and 0 or below gives -16.
		final int[][] bands = { { 76, 0 }, { 75, -2 }, { 51, -2 }, { 50, -4 }, { 26, -4 }, { 25, -8 }, { 1, -8 }, { 0, -16 }, { -5, -16 } };
		for (int[] band : bands) {
			npc.setCurrentSP(band[0]);
			assertEquals(band[1], npc.getStunMod());
		}
		npc.setCurrentSP(60);
		npc.setCurrentMod(-3);
		// SP 60 gives a stun modifier of -2, and -2 plus the current -3 is -5.
		assertEquals(-5, npc.getModifier());
		// The full High skill is 13 + (-5) = 8.
		assertEquals(13 - 5, npc.getSkillFull(TraitLevel.High));
	}

	@Test
	public void damageGoesThroughArmourAndKills() {
		final SimpleNPC npc = new SimpleNPC(1, 8, Type.Fighter);
		final int armour = npc.getArmourVP();
		assertTrue(armour >= 6 && armour <= 8);
		// Damage equal to the armour leaves HP, SP and the modifier unchanged.
		npc.applyDamage(armour, 0);
		assertEquals(55, npc.getCurrentHP());
		assertEquals(55, npc.getCurrentSP());
		assertEquals(0, npc.getCurrentMod());

		npc.applyDamage(10, 4);
		assertEquals(55 - (10 - armour), npc.getCurrentHP());
		// SP loses HP and SP damage together past armour: with armour 7, (10 + 4) - 7 = 7 SP and
		// 10 - 7 = 3 HP.
		assertEquals(55 - (14 - armour), npc.getCurrentSP());
		assertEquals(-2, npc.getCurrentMod());
		assertFalse(npc.isStun());

		npc.applyDamage(3, 0, false, false);
		// The four-argument call with both flags false takes the full 3 HP without armour and
		// lowers the modifier by 2 more.
		assertEquals(55 - (13 - armour), npc.getCurrentHP());
		assertEquals(-4, npc.getCurrentMod());
		assertFalse(npc.isDead());
		npc.applyDamage(100, 0, false, false);
		assertTrue(npc.isDead());
		assertFalse(npc.isActive());
	}

	@Test
	public void actionsHalveInitiativeAndTheRoundResetsThem() {
		final SimpleNPC npc = new SimpleNPC(1, 1, Type.Fighter);
		npc.setCurrentIni(13);
		npc.activeActionDone();
		// 13 halves to 6 by integer division, and the modifier drops by 4.
		assertEquals(6, npc.getCurrentIni());
		assertEquals(-4, npc.getCurrentMod());
		npc.activeActionDone();
		npc.passiveActionDone();
		assertEquals(3, npc.getCurrentIni());
		// Two active actions and one passive: -4 - 4 - 2 = -10, while initiative only halves on
		// the active ones, giving 3.
		assertEquals(-10, npc.getCurrentMod());
		assertEquals(2, npc.getActionsDone());
		npc.setCurrentIni(1);
		assertTrue(npc.isActive());
		npc.activeActionDone();
		// Halving 1 gives 0, and an NPC at 0 initiative is no longer active.
		assertFalse(npc.isActive());

		npc.resetRound();
		assertEquals(0, npc.getCurrentMod());
		assertEquals(0, npc.getActionsDone());
		assertTrue(npc.getCurrentIni() > npc.getSkill(TraitLevel.Low));
		npc.setStatus(SimpleNPC.STATUS_STUN);
		npc.resetRound();
		// A stunned NPC gets initiative 0 on a new round.
		assertEquals(0, npc.getCurrentIni());
		npc.setStatus(SimpleNPC.STATUS_DEAD);
		assertTrue(npc.isDead() && npc.isStun());
		npc.setStatus(7);
		// STATUS_DEAD counts as both dead and stunned; status 7 also counts as dead.
		assertTrue(npc.isDead());
		npc.setStatus(SimpleNPC.STATUS_AWAKE);
		assertFalse(npc.isDead() || npc.isStun());
	}

	@Test
	public void weaponsPutTheBonusWhereTheirDamageGoes() {
		final Weapon saber = new Weapon("Saber", new Dice(1, 10, 1), new Dice(0, 0, 0), Weapon.TYPE_BLADE);
		// The bonus goes onto the damage side that the weapon type feeds. Blade damage falls on
		// HP, shown as +2 or -1, while a bonus of 0 adds nothing.
		assertEquals("Saber (1d10+1/0)", saber.toString());
		assertEquals("Saber (1d10+1+2/0)", saber.toString(2));
		assertEquals("Saber (1d10+1-1/0)", saber.toString(-1));
		assertEquals("Saber (1d10+1/0)", saber.toString(0));
		// Blunt and electric put the bonus on the SP side; burn puts it on HP.
		assertEquals("Mace (1d6/1d3+2)", new Weapon("Mace", new Dice(1, 6, 0), new Dice(1, 3, 0), Weapon.TYPE_BLUNT).toString(2));
		assertEquals("Bolt (1d6/1d3+1)",
				new AttackArcane("Bolt", new Dice(1, 6, 0), new Dice(1, 3, 0), AttackArcane.TYPE_ELECTRIC, 3, 30).toString(1));
		assertEquals("Fire (2d6+1/0)", new AttackArcane("Fire", new Dice(2, 6, 0), new Dice(0, 0, 0), AttackArcane.TYPE_BURN, 10, 42).toString(1));

		// a level-1 fighter's bonus is (16 + 13) / 10 = 2
		final SimpleNPC npc = new SimpleNPC(1, 1, Type.Fighter);
		final Weapon blade = new Weapon("Blade", new Dice(0, 0, 1), new Dice(0, 0, 2), Weapon.TYPE_POINT);
		final Weapon blunt = new AttackArcane("Push", new Dice(0, 0, 1), new Dice(0, 0, 2), AttackArcane.TYPE_CONCUSSION, 4, 32);
		// Point damage takes the bonus on HP: 1 + 2 = 3 HP, and SP stays at 2.
		assertEquals(3, npc.getDamageHP(blade));
		assertEquals(2, npc.getDamageSP(blade));
		assertEquals(1, npc.getDamageHP(blunt));
		// Concussion takes it on SP: 2 + 2 = 4 SP, and HP stays at 1.
		assertEquals(4, npc.getDamageSP(blunt));
	}

	@Test
	public void applicationLooksUpWeaponsAndArcanes() {
		final MainApplication app = MainApplication.getInstance();
		assertNull(app.getWeapon(-1));
		// Indexes run 0 to 7; -1 and 8 give null.
		assertNull(app.getWeapon(8));
		assertEquals(context.getString(R.string.sword), app.getWeapon(3).getName());
		assertEquals(5, app.getWeaponIndex(app.getWeapon(5)));
		// A weapon not in the table gives -1, as a null arcane does.
		assertEquals(-1, app.getWeaponIndex(new Weapon("Stick", new Dice(1, 3, 0), new Dice(0, 0, 0), Weapon.TYPE_BLUNT)));
		assertNull(app.getArcane(8));
		assertEquals(7, app.getArcaneIndex(app.getArcane(7)));
		assertEquals(-1, app.getArcaneIndex(null));

		final SimpleNPC npc = new SimpleNPC(1, 4, Type.Mage);
		npc.setWeapon(app.getWeapon(6));
		assertSame(app.getWeapon(6), npc.getWeapon());
		npc.setArcane(null);
		// Without an arcane an NPC cannot cast.
		assertFalse(npc.canCast());
	}

	// A new process loads the app's classes afresh and its application fills the data; a sheet or
	// combat then reads its NPCs back from their bundle before it makes any other.
	@Test
	public void anNpcRestoredInANewProcessFindsItsWeaponAndArcane() throws Exception {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The NPC is serialized with the test's own copy of the classes.
		new ObjectOutputStream(bytes).writeObject(new SimpleNPC(1, 3, Type.Mage));
		final ClassLoader parent = getClass().getClassLoader();
		// Defines every ohm class anew from the same class file bytes, so the copy has its own
		// statics, MainApplication's instance among them. Other names go to the parent, so the
		// platform and library classes are shared.
		final ClassLoader process = new ClassLoader(parent) {
			@Override
			protected Class<?> loadClass(final String name, final boolean resolve) throws ClassNotFoundException {
				synchronized (getClassLoadingLock(name)) {
					// Checking for an already loaded class inside the lock keeps a class from
					// being defined twice, which would throw LinkageError.
					Class<?> retVal = findLoadedClass(name);
					if ((retVal == null) && name.startsWith("ohm.")) {
						try (InputStream in = parent.getResourceAsStream(name.replace('.', '/') + ".class")) {
							final byte[] code = in.readAllBytes();
							retVal = defineClass(name, code, 0, code.length);
						} catch (IOException e) {
							throw new ClassNotFoundException(name, e);
						}
					}
					return (retVal != null) ? retVal : super.loadClass(name, resolve);
				}
			}
		};
		final Class<?> app = process.loadClass(MainApplication.class.getName());
		final Method initData = app.getDeclaredMethod("initData", Context.class);
		initData.setAccessible(true);
		// Fills the copy's data the way a fresh application would; getInstance is static, so it is
		// invoked with a null target.
		initData.invoke(app.getMethod("getInstance").invoke(null), context);

		final Object npc = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())) {
			@Override
			protected Class<?> resolveClass(final ObjectStreamClass desc) throws ClassNotFoundException {
				// Resolves each class in the stream through the new loader without running static
				// initialisers here. Without this the classes would come from the test's own
				// loader.
				return Class.forName(desc.getName(), false, process);
			}
		}.readObject();
		assertSame(process, npc.getClass().getClassLoader());
		// The NPC must find its weapon and arcane in the new copy's tables, which initData filled.
		assertNotNull(npc.getClass().getMethod("getWeapon").invoke(npc));
		assertTrue((Boolean) npc.getClass().getMethod("canCast").invoke(npc));
	}

	@Test
	public void helperBandsLevelsSignsAndIcons() {
		// Life bands on a total of 100: above 75, 51 to 75, 26 to 50, 1 to 25, then 0 and below.
		final int[][] life = { { 76, R.string.life1 }, { 75, R.string.life2 }, { 50, R.string.life3 }, { 25, R.string.life4 }, { 0, R.string.life5 } };
		for (int[] band : life) {
			assertEquals(band[1], Helper.getLifeStringID(band[0], 100));
		}
		assertEquals(R.string.stamina2, Helper.getStaminaStringID(3, 4));
		assertEquals(R.string.stamina5, Helper.getStaminaStringID(-2, 4));

		final SimpleNPC npc = new SimpleNPC(1, 1, Type.Fighter);
		final String fresh = context.getString(R.string.life1) + ", " + context.getString(R.string.stamina1);
		assertEquals(fresh, Helper.getStatusString(context, npc));
		npc.setStatus(SimpleNPC.STATUS_STUN);
		// A stunned NPC adds staminax after life and stamina.
		assertEquals(fresh + ", " + context.getString(R.string.staminax), Helper.getStatusString(context, npc));
		npc.setStatus(SimpleNPC.STATUS_DEAD);
		// A dead NPC adds only lifex, even though it also counts as stunned.
		assertEquals(fresh + ", " + context.getString(R.string.lifex), Helper.getStatusString(context, npc));

		final int[][] levels = { { 9, R.string.resultLevel01 }, { 14, R.string.resultLevel01 }, { 15, R.string.resultLevel02 },
				{ 27, R.string.resultLevel04 }, { 44, R.string.resultLevel06 }, { 45, R.string.resultLevel07 } };
		for (int[] level : levels) {
			assertEquals(level[1], Helper.getResultLevelStringID(context, level[0]));
		}

		assertEquals("12+7-3=16", Helper.getTestResult(12, 7, -3, true));
		// Every term after the first shows its sign. With true, "=" and the total are appended.
		assertEquals("5-2+0", Helper.getTestResult(5, -2, 0, false));

		assertEquals(R.drawable.ic_rank_1, Helper.getRankDrawableID(0));
		assertEquals(R.drawable.ic_rank_8, Helper.getRankDrawableID(8));
		// Rank 0 and ranks above 8 fall back to the rank-1 icon.
		assertEquals(R.drawable.ic_rank_1, Helper.getRankDrawableID(9));
		assertEquals(R.drawable.ic_magician, Helper.getArchetypeDrawableID(Type.Mage));
		// A null level gives the Top skill name.
		assertEquals(R.string.skillTopName, Helper.getSkillNameStringID(context, null));
		assertEquals(R.string.skillLowName, Helper.getSkillNameStringID(context, TraitLevel.Low));
	}

	@Test
	public void combatPutsActiveNpcsFirstAndNumbersThem() {
		final ArrayList<SimpleNPC> team = new ArrayList<SimpleNPC>();
		for (int level = 1; level <= 6; level++) {
			final SimpleNPC npc = new SimpleNPC(0, level, Type.Fighter);
			if (level % 3 == 0) {
				// Level 3 is stunned and level 6 dead; the others are awake.
				npc.setStatus(level == 3 ? SimpleNPC.STATUS_STUN : SimpleNPC.STATUS_DEAD);
			}
			team.add(npc);
		}
		final Intent intent = new Intent(context, PerformCombat.class).putExtra(PerformCombat.BUNDLE_SIMPLE_NPC_ARRAY, team);
		final PerformCombat combat = Robolectric.buildActivity(PerformCombat.class, intent).setup().get();
		final android.widget.ListView list = JobsTest.list(combat, R.id.cmList);
		JobsTest.assertInitiativeOrder(list);
		// The stunned and dead NPCs are sorted to the last two places.
		assertFalse(JobsTest.npcs(list).get(5).isActive());
		assertFalse(JobsTest.npcs(list).get(4).isActive());
		// The id is read from the test's own list, so combat is expected to number the same
		// objects it was given, in list order.
		assertEquals(6, team.get(5).getID());
	}

	@Test
	public void numberPickerWidensItsRangeToTheCurrentValue() {
		final Activity activity = JobsTest.launch();
		final Object[] picked = new Object[3];
		final PickNumber.ReadyListener listener = (confirmed, value, refData) -> {
			picked[0] = confirmed;
			picked[1] = value;
			picked[2] = refData;
		};
		new PickNumber(activity, R.string.enemyCount, R.string.chooseEnemyCount, R.string.npc, 1, 10, 15, "ref", listener).show();
		AlertDialog dialog = dialog();
		// Range 1 to 10 is widened to 15 for a current value of 15. Items start at 0, so the
		// maximum item is 15 - 1 = 14.
		assertEquals(14, wheel(dialog, R.id.pnNpcNumber).getMaxValue());
		assertEquals(14, wheel(dialog, R.id.pnNpcNumber).getCurrentItem());
		press(dialog, BUTTON_POSITIVE);
		assertEquals(true, picked[0]);
		// Positive reports true, the value and the reference data.
		assertEquals(15, picked[1]);
		assertEquals("ref", picked[2]);

		new PickNumber(activity, 0, 0, 0, 0, 5, -3, null, listener).show();
		dialog = dialog();
		// A current value of -3 widens the range down to -3, which item 0 shows.
		assertEquals(0, wheel(dialog, R.id.pnNpcNumber).getCurrentItem());
		wheel(dialog, R.id.pnNpcNumber).setCurrentItem(8);
		press(dialog, BUTTON_NEGATIVE);
		assertEquals(false, picked[0]);
		// Item 8 from -3 is 5, and the negative button reports it with false.
		assertEquals(5, picked[1]);
	}

	@Test
	public void valuesPickerKeepsStaminaAtOrBelowLife() {
		final Activity activity = JobsTest.launch();
		final SimpleNPC npc = new SimpleNPC(1, 1, Type.Fighter);
		final int[] picked = new int[3];
		new PickHPSPMP(activity, npc, (confirmed, hp, sp, mp, sameNpc) -> {
			picked[0] = hp;
			picked[1] = sp;
			picked[2] = mp;
		}).show();
		final AlertDialog dialog = dialog();
		final WheelView hp = wheel(dialog, R.id.pvHPValue), sp = wheel(dialog, R.id.pvSPValue);
		// an item is the value plus 20
		hp.setCurrentItem(30);
		// Raising HP to item 30 pulls SP up to match.
		assertEquals(30, sp.getCurrentItem());
		sp.setCurrentItem(32);
		// Raising SP past HP lifts HP to the same item.
		assertEquals(32, hp.getCurrentItem());
		// while the SP wheel is dragged, HP waits for the release
		sp.onScrollStateChange(sp, NumberPicker.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
		sp.setCurrentItem(34);
		assertEquals(32, hp.getCurrentItem());
		sp.onScrollStateChange(sp, NumberPicker.OnScrollListener.SCROLL_STATE_IDLE);
		assertEquals(34, hp.getCurrentItem());
		press(dialog, BUTTON_POSITIVE);
		assertEquals(14, picked[0]);
		assertEquals(14, picked[1]);
		// Items 34 give 34 - 20 = 14 for HP and SP; MP stays at the level-1 fighter's 13.
		assertEquals(13, picked[2]);
	}
}
