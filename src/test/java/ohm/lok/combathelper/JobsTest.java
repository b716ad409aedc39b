/*
 * Drives the app end to end under Robolectric, the way a user would. Each test launches the
 * activity named by the package's launch intent, then clicks buttons, long-presses rows, picks
 * menu entries and presses dialog buttons. It then checks the text shown and the state of the NPCs
 * behind the lists. The static helpers carry the shared steps. Activities are started and results
 * returned through intents copied through a Parcel. Every touch idles the main looper so posted
 * work has run before the next read. List rows are populated before they are read. RulesTest
 * reuses several of these helpers.
 */
package ohm.lok.combathelper;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.text.Html;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kankan.wheel.widget.WheelView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import ohm.lok.combathelper.SimpleNPC.TraitLevel;

/**
 * One test a job, each started the way Android starts the app: from the launcher intent that the
 * manifest declares, then through the buttons, rows, menus and dialogs that a user touches.
 */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {

	// Starting and returning, with intents passed through a Parcel as Android passes them

	static Activity launch() {
		// Asks the package manager for the launcher intent instead of naming an activity class, so
		// the test starts whatever the manifest marks as the entry point.
		final Context context = RuntimeEnvironment.getApplication();
		return start(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
	}

	static Activity start(final Intent intent) {
		// Extras go through the same write and read as between processes, so NPCs in an intent
		// must survive marshalling; a shared reference cannot carry a test through.
		final Intent parcelled = parcelled(intent);
		try {
			// The activity class comes from the copied intent's component name. setup() takes the
			// activity through create, start and resume and makes its views visible. asSubclass
			// rejects a component that is not an Activity.
			return Robolectric.buildActivity(Class.forName(parcelled.getComponent().getClassName()).asSubclass(Activity.class), parcelled)
					.setup().get();
		} catch (ClassNotFoundException e) {
			// Turns a class named in the intent but absent from the test's class path into a plain
			// test failure.
			throw new AssertionError(e);
		}
	}

	static Activity next(final Activity from) {
		// Reads the next intent the activity queued with startActivity, so a test must trigger the
		// start before calling this; the new activity is built from a parcelled copy of that
		// intent.
		return start(shadowOf(from).getNextStartedActivity());
	}

	static void returnResult(final Activity from, final Activity to) {
		// The assertion fails if a confirm or cancel did not finish the activity. The result code
		// and a parcelled copy of the result intent then reach the caller's onActivityResult, with
		// the finished activity's own intent standing for the request.
		assertTrue(from.isFinishing());
		shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), parcelled(shadowOf(from).getResultIntent()));
	}

	static Intent parcelled(final Intent intent) {
		final Parcel parcel = Parcel.obtain();
		intent.writeToParcel(parcel, 0);
		// Writing leaves the position at the end of the data, so it must be rewound to 0 or
		// createFromParcel reads nothing.
		parcel.setDataPosition(0);
		final Intent retVal = Intent.CREATOR.createFromParcel(parcel);
		// The Intent read back is a separate object, so the parcel can go back to its pool before
		// the copy is returned.
		parcel.recycle();
		return retVal;
	}

	// What the screen shows and what a user touches

	static String string(final int id) {
		// Uses the application's resources, so expected texts follow the same locale and
		// qualifiers as the screen.
		return RuntimeEnvironment.getApplication().getString(id);
	}

	static String text(final View root, final int id) {
		// Fails with a ClassCastException when the id is not a TextView, and with a
		// NullPointerException when the id is not under the root.
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	static String text(final Activity activity, final int id) {
		// The decor view is the window's root, so any id in the activity's layout is found.
		return text(activity.getWindow().getDecorView(), id);
	}

	static String text(final Dialog dialog, final int id) {
		return text(dialog.getWindow().getDecorView(), id);
	}

	static void click(final View root, final int id) {
		// performClick runs the listener at once. Idling then runs whatever it posted, so the
		// screen and any dialog are current when the test reads them.
		root.findViewById(id).performClick();
		ShadowLooper.idleMainLooper();
	}

	static void click(final Activity activity, final int id) {
		click(activity.getWindow().getDecorView(), id);
	}

	static AlertDialog dialog() {
		// The looper is idled first so a dialog shown by posted work already exists.
		// getLatestDialog returns the newest dialog even if nothing new was shown; the count
		// picker test relies on that through assertSame.
		ShadowLooper.idleMainLooper();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	static void press(final AlertDialog dialog, final int which) {
		// which is one of BUTTON_POSITIVE, BUTTON_NEGATIVE or BUTTON_NEUTRAL; the looper is idled
		// afterwards so the button's effect on the NPCs is visible.
		dialog.getButton(which).performClick();
		ShadowLooper.idleMainLooper();
	}

	static WheelView wheel(final AlertDialog dialog, final int id) {
		return (WheelView) dialog.findViewById(id);
	}

	static ListView list(final Activity activity, final int id) {
		final ListView retVal = (ListView) activity.findViewById(id);
		// Robolectric does not lay out a ListView by itself; populateItems creates the child views
		// from the adapter so rows can be found and clicked.
		shadowOf(retVal).populateItems();
		return retVal;
	}

	static View row(final ListView list, final int position) {
		shadowOf(list).populateItems();
		// Children are only the visible rows, so the adapter position is shifted by the first
		// visible position. Rows are populated again each time because a click can rebuild them.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	static List<SimpleNPC> npcs(final ListView list) {
		final List<SimpleNPC> retVal = new ArrayList<SimpleNPC>();
		for (int i = 0; i < list.getCount(); i++) {
			// Reads items through the list in adapter order and casts each to SimpleNPC, so it
			// serves only lists whose adapter holds NPCs.
			retVal.add((SimpleNPC) list.getItemAtPosition(i));
		}
		return retVal;
	}

	static SimpleNPC find(final ListView list, final Predicate<SimpleNPC> test) {
		// findFirst().get() throws NoSuchElementException when no NPC matches, which fails the
		// test.
		return npcs(list).stream().filter(test).findFirst().get();
	}

	/** The combat row that shows the NPC with this id */
	static View rowOf(final ListView list, final SimpleNPC npc) {
		// Finds the NPC in the list by id, then takes that element's position. A test can still
		// hold an NPC object that the list no longer contains, such as the one replaced after a
		// sheet is confirmed.
		return row(list, npcs(list).indexOf(find(list, each -> each.getID() == npc.getID())));
	}

	static SimpleNPC first(final ListView list, final SimpleNPC.Type type) {
		// Picks the first NPC of that type in the list's current order, which after sorting is the
		// one with the higher initiative.
		return find(list, npc -> npc.getType() == type);
	}

	static AlertDialog longPress(final View row) {
		row.performLongClick();
		// The test expects the long press to open a menu that appears as the latest AlertDialog.
		return dialog();
	}

	static List<String> titles(final AlertDialog menu) {
		final List<String> retVal = new ArrayList<String>();
		final ListAdapter items = menu.getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			// Each entry of the menu's adapter is read as a MenuItem, and its title is kept as a
			// string in display order.
			retVal.add(((MenuItem) items.getItem(i)).getTitle().toString());
		}
		return retVal;
	}

	static void choose(final AlertDialog menu, final int titleId) {
		// Looks the entry up by its displayed title, so the expected string resource must match
		// the menu text exactly. The assertion fails if the entry is not offered in the NPC's
		// current state.
		final int position = titles(menu).indexOf(string(titleId));
		assertTrue(position >= 0);
		menu.getListView().performItemClick(null, position, position);
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Reads skill+roll+modifier=total off a result view, checks it and its colour for a critical
	 * or a fumble, and returns the roll.
	 */
	static int roll(final AlertDialog dialog, final int id, final int skill, final int modifier) {
		final TextView result = (TextView) dialog.findViewById(id);
		// Parses skill+roll+modifier=total. The plus before the modifier is optional, so a
		// negative modifier such as 12+7-3=16 also matches. The roll group takes digits only, so
		// the roll is never negative.
		final Matcher m = Pattern.compile("(\\d+)\\+(\\d+)\\+?(-?\\d+)=(-?\\d+)").matcher(result.getText());
		// The shown text is the failure message, so a mismatched format is visible in the report.
		assertTrue(result.getText().toString(), m.matches());
		final int roll = Integer.parseInt(m.group(2));
		assertEquals(skill, Integer.parseInt(m.group(1)));
		assertEquals(modifier, Integer.parseInt(m.group(3)));
		// For 12+7+0=19 the groups give skill 12, roll 7, modifier 0, and 12 + 7 + 0 must equal
		// the shown 19.
		assertEquals(skill + roll + modifier, Integer.parseInt(m.group(4)));
		final int hit = dialog.getContext().getResources().getColor(R.color.criticalHit);
		final int miss = dialog.getContext().getResources().getColor(R.color.criticalMiss);
		final int color = result.getCurrentTextColor();
		// A roll of 20 or more must be drawn in the criticalHit colour and 1 or less in
		// criticalMiss; any other roll must use neither colour.
		assertTrue(roll >= 20 ? color == hit : roll <= 1 ? color == miss : color != hit && color != miss);
		return roll;
	}

	/** Two level-1 fighters and one level-2 mage, picked on SelectTeam; Fight starts the combat. */
	static Activity fight() {
		final Activity select = launch();
		final ListView list = list(select, R.id.slList);
		// Row 0 is the level-1 fighter template and row 9 the level-2 mage. Each row is fetched
		// again before its click because a click can rebuild the list's views.
		click(row(list, 0), R.id.srIncrease);
		click(row(list, 0), R.id.srIncrease);
		click(row(list, 9), R.id.srIncrease);
		click(select, R.id.slStartFight);
		// Combat opens as the next started activity, built from the Fight button's intent.
		return next(select);
	}

	/**
	 * The list must hold every active NPC first, in falling initiative, then the inactive ones in
	 * rising initiative. For example, active 14, active 9, inactive 0, inactive 3 passes.
	 */
	static void assertInitiativeOrder(final ListView list) {
		final List<SimpleNPC> npcs = npcs(list);
		for (int i = 1; i < npcs.size(); i++) {
			final SimpleNPC before = npcs.get(i - 1), after = npcs.get(i);
			if (after.isActive()) {
				// An active NPC after an inactive one fails here, because the one before it must
				// also be active.
				assertTrue(before.isActive() && before.getCurrentIni() >= after.getCurrentIni());
			} else if (!before.isActive()) {
				assertTrue(before.getCurrentIni() <= after.getCurrentIni());
			}
		}
	}

	// The jobs

	@Test
	public void startShowsTheTemplates() {
		final Activity select = launch();
		assertTrue(select instanceof SelectTeam);
		assertTrue(RuntimeEnvironment.getApplication() instanceof MainApplication);
		// The application is expected to have filled eight weapons and eight arcanes by the time
		// the first activity is up.
		assertEquals(8, MainApplication.getInstance().getWeaponCount());
		assertEquals(8, MainApplication.getInstance().getArcaneCount());

		final ListView list = list(select, R.id.slList);
		// Sixteen templates. Position 0 is a level-1 fighter and position 15 a rank-8 mage; each
		// row shows name, HP, MP, attack and defence.
		assertEquals(16, list.getCount());
		final String[][] shown = { { "J.D.", "15", "13", "16", "13" }, { "Hulk", "31", "55", "47", "39" } };
		final int[][] icons = { { R.drawable.ic_rank_1, R.drawable.ic_warrior }, { R.drawable.ic_rank_8, R.drawable.ic_magician } };
		final int[] positions = { 0, 15 };
		for (int i = 0; i < 2; i++) {
			final View row = row(list, positions[i]);
			final int[] ids = { R.id.srName, R.id.srHP, R.id.srMP, R.id.srAttack, R.id.srDefense };
			for (int j = 0; j < ids.length; j++) {
				assertEquals(shown[i][j], text(row, ids[j]));
			}
			assertEquals("0", text(row, R.id.srAmount));
			final Drawable[] drawables = ((TextView) row.findViewById(R.id.srName)).getCompoundDrawables();
			// getCompoundDrawables returns left, top, right, bottom, so index 0 is the rank icon
			// and index 2 the archetype icon.
			assertEquals(icons[i][0], shadowOf(drawables[0]).getCreatedFromResId());
			assertEquals(icons[i][1], shadowOf(drawables[2]).getCreatedFromResId());
		}
		assertEquals("0", text(select, R.id.slTotalCount));
		// Fight stays disabled while the total is 0.
		assertFalse(select.findViewById(R.id.slStartFight).isEnabled());
	}

	@Test
	public void plusAndMinusKeepTheCountsWithinTheLimits() {
		final Activity select = launch();
		final ListView list = list(select, R.id.slList);
		for (int i = 0; i < 16; i++) {
			click(row(list, 0), R.id.srIncrease);
		}
		// Sixteen presses stop at 15, the cap for a single row.
		assertEquals("15", text(row(list, 0), R.id.srAmount));
		assertTrue(select.findViewById(R.id.slStartFight).isEnabled());
		click(row(list, 0), R.id.srDecrease);
		assertEquals("14", text(row(list, 0), R.id.srAmount));
		for (int i = 0; i < 7; i++) {
			click(row(list, 1), R.id.srIncrease);
		}
		// After 14 on row 0, row 1 stops at 6 because the team total is capped at 20.
		assertEquals("6", text(row(list, 1), R.id.srAmount));
		assertEquals("20", text(select, R.id.slTotalCount));
		click(row(list, 2), R.id.srIncrease);
		click(row(list, 3), R.id.srDecrease);
		// At the total cap a plus is ignored; at 0 a minus does nothing.
		assertEquals("0", text(row(list, 2), R.id.srAmount));
		assertEquals("0", text(row(list, 3), R.id.srAmount));
		assertEquals("20", text(select, R.id.slTotalCount));

		// Turning the device: the manifest's configChanges keep the activity, which rebuilds its views
		RuntimeEnvironment.setQualifiers("+land");
		select.onConfigurationChanged(select.getResources().getConfiguration());
		final ListView turned = list(select, R.id.slList);
		// The views are rebuilt as new objects, yet the counts and the enabled Fight button
		// survive.
		assertNotSame(list, turned);
		assertEquals("14", text(row(turned, 0), R.id.srAmount));
		assertEquals("20", text(select, R.id.slTotalCount));
		assertTrue(select.findViewById(R.id.slStartFight).isEnabled());
		// The cap still holds on the rebuilt views.
		click(row(turned, 2), R.id.srIncrease);
		assertEquals("0", text(row(turned, 2), R.id.srAmount));
		assertEquals("20", text(select, R.id.slTotalCount));
		click(select, R.id.slStartFight);
		final ListView fighters = list(next(select), R.id.cmList);
		assertEquals(20, fighters.getCount());
		// The 14 picks from row 0 arrive as level-1 NPCs and the 6 from row 1 as level-2.
		assertEquals(14, npcs(fighters).stream().filter(npc -> npc.getLevel() == 1).count());
		assertEquals(6, npcs(fighters).stream().filter(npc -> npc.getLevel() == 2).count());
	}

	@Test
	public void countPickerIsCappedByTheRoomLeft() {
		final Activity select = launch();
		final ListView list = list(select, R.id.slList);
		click(row(list, 0), R.id.srAmount);
		AlertDialog picker = dialog();
		// The amount picker's maximum is the room left: 15 for a row while the total is 0.
		assertEquals(15, wheel(picker, R.id.pnNpcNumber).getMaxValue());
		wheel(picker, R.id.pnNpcNumber).setCurrentItem(12);
		press(picker, BUTTON_POSITIVE);
		assertEquals("12", text(row(list, 0), R.id.srAmount));

		click(row(list, 1), R.id.srAmount);
		picker = dialog();
		// After 12 on row 0, row 1 may take at most 20 - 12 = 8.
		assertEquals(8, wheel(picker, R.id.pnNpcNumber).getMaxValue());
		wheel(picker, R.id.pnNpcNumber).setCurrentItem(8);
		press(picker, BUTTON_POSITIVE);
		assertEquals("20", text(select, R.id.slTotalCount));

		click(row(list, 2), R.id.srAmount);
		assertEquals(string(R.string.maxNpcReach), ShadowToast.getTextOfLatestToast());
		// With no room left, a toast is shown and no new dialog opens, so the latest dialog is
		// still the old picker.
		assertSame(picker, dialog());
	}

	@Test
	public void longPressOpensTheTemplateSheetForUse() {
		final Activity select = launch();
		// A long press on a template row opens its sheet read-only: the roll buttons work, the
		// editors are off, Confirm is gone and Cancel reads Back.
		row(list(select, R.id.slList), 8).performLongClick();
		final Activity sheet = next(select);
		assertTrue(sheet instanceof NpcSheet);
		assertEquals("J.D.", text(sheet, R.id.dtName));
		for (int id : new int[] { R.id.dtAttackRoll, R.id.dtArcaneRoll, R.id.dtDefenseRoll, R.id.dtSkillTopRoll, R.id.dtSkillLowRoll }) {
			assertTrue(sheet.findViewById(id).isEnabled());
		}
		for (int id : new int[] { R.id.dtInitiativeEdit, R.id.dtModifiersEdit, R.id.dtValuesEdit, R.id.dtWeaponEdit, R.id.dtArcaneWeaponEdit }) {
			assertFalse(sheet.findViewById(id).isEnabled());
		}
		assertEquals(View.GONE, sheet.findViewById(R.id.dtConfirm).getVisibility());
		assertEquals(string(R.string.back), text(sheet, R.id.dtCancel));
		click(sheet, R.id.dtCancel);
		assertTrue(sheet.isFinishing());
	}

	@Test
	public void menuKeyOpensAbout() throws Exception {
		final Activity select = launch();
		// The key goes through the decor view, as a hardware menu key would.
		select.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		final AlertDialog help = dialog();
		assertEquals(string(R.string.hlp_about_title), shadowOf(help).getTitle().toString());
		final String version = select.getPackageManager().getPackageInfo(select.getPackageName(), 0).versionName;
		final String body = text(help, R.id.dhBody);
		// The body must begin with the app name, the version from the package info and the author,
		// each on its own line.
		assertTrue(body, body.startsWith(string(R.string.app_name) + "\nVersion " + version + "\nby " + string(R.string.app_author)));
		assertEquals(View.VISIBLE, help.findViewById(R.id.dhIcon).getVisibility());
		press(help, BUTTON_POSITIVE);
		assertFalse(help.isShowing());
	}

	@Test
	public void fightStartsTheCombatInInitiativeOrder() {
		final Activity combat = fight();
		assertTrue(combat instanceof PerformCombat);
		final ListView list = list(combat, R.id.cmList);
		final List<SimpleNPC> npcs = npcs(list);
		// Two fighters and one mage, the three chosen in fight().
		assertEquals(3, npcs.size());
		final List<String> names = Arrays.asList(combat.getResources().getStringArray(R.array.npcNames));
		final Set<Integer> ids = new HashSet<Integer>();
		final Set<Integer> levelOneRolls = new HashSet<Integer>();
		for (SimpleNPC npc : npcs) {
			assertTrue(names.contains(npc.getName()));
			ids.add(npc.getID());
			assertEquals(npc.getType() == SimpleNPC.Type.Mage ? 2 : 1, npc.getLevel());
			if (npc.getLevel() == 1) {
				// Initiative minus Low skill is the initiative roll. Both fighters came from one
				// row, so the test expects them to share a single roll.
				levelOneRolls.add(npc.getCurrentIni() - npc.getSkill(TraitLevel.Low));
			}
		}
		// Combat numbers the NPCs 1 to 3, one id each.
		assertEquals(Set.of(1, 2, 3), ids);
		assertEquals(1, levelOneRolls.size());
		assertInitiativeOrder(list);
		// The first row's crProg field shows the id of the first NPC in order.
		assertEquals(Integer.toString(npcs.get(0).getID()), text(row(list, 0), R.id.crProg));
	}

	@Test
	public void attackRollsAndSpendsTheAction() {
		final Activity combat = fight();
		final ListView list = list(combat, R.id.cmList);
		final SimpleNPC fighter = first(list, SimpleNPC.Type.Fighter);
		final int ini = fighter.getCurrentIni();
		click(rowOf(list, fighter), R.id.attack);
		AlertDialog attack = dialog();
		assertEquals(string(R.string.attackTest), text(attack, R.id.atResultLabel));
		// An attack uses the Top skill with no modifier on the fresh combat.
		roll(attack, R.id.atResult, fighter.getSkill(TraitLevel.Top), 0);
		assertTrue(text(attack, R.id.atDamageDescription).contains(fighter.getWeapon().getName()));
		press(attack, BUTTON_POSITIVE);
		// Confirming spends the action: integer division halves the initiative, so 15 becomes 7.
		// The modifier drops to -4, the row counts one action, and the list is re-sorted.
		assertEquals(ini / 2, fighter.getCurrentIni());
		assertEquals(-4, fighter.getCurrentMod());
		assertEquals("1", text(rowOf(list, fighter), R.id.crActions));
		assertInitiativeOrder(list);

		final SimpleNPC mage = first(list, SimpleNPC.Type.Mage);
		final AttackArcane arcane = mage.getArcane();
		final int mp = mage.getCurrentMP(), hp = mage.getCurrentHP();
		click(rowOf(list, mage), R.id.attack);
		attack = dialog();
		assertEquals(string(R.string.arcaneTest), text(attack, R.id.atResultLabel));
		final int roll = roll(attack, R.id.atResult, mage.getSkill(TraitLevel.Top), 0);
		final String description = text(attack, R.id.atDamageDescription);
		// The arcane fails when Top skill plus the roll is below the arcane's difficulty.
		final boolean failed = mage.getSkill(TraitLevel.Top) + roll < arcane.getDifficulty();
		if (roll <= 1 || failed) {
			// A roll of 1 or less takes the fumble text even if the total would succeed; otherwise
			// a failure takes the fail text.
			final int format = roll <= 1 ? R.string.arcaneDescriptionFumble : R.string.arcaneDescriptionFail;
			assertEquals(Html.fromHtml(String.format(string(format), mage.getName(), arcane.getMpCost(), arcane.getName())).toString(),
					description);
		} else {
			assertTrue(description.contains(arcane.getName()) && description.contains(" HP"));
		}
		press(attack, BUTTON_POSITIVE);
		assertEquals(mp - arcane.getMpCost(), mage.getCurrentMP());
		// MP is paid on every confirmed cast. On a fumble HP also loses half the MP cost rounded
		// up, so a cost of 3 costs (3 + 1) / 2 = 2 HP.
		assertEquals(roll <= 1 ? hp - (arcane.getMpCost() + 1) / 2 : hp, mage.getCurrentHP());
		assertEquals(1, mage.getActionsDone());

		final SimpleNPC other = find(list, npc -> npc.getActionsDone() == 0);
		final int otherIni = other.getCurrentIni(), otherMp = other.getCurrentMP();
		click(rowOf(list, other), R.id.attack);
		// The neutral button cancels, leaving initiative, MP and the action count untouched.
		press(dialog(), BUTTON_NEUTRAL);
		assertEquals(otherIni, other.getCurrentIni());
		assertEquals(otherMp, other.getCurrentMP());
		assertEquals(0, other.getActionsDone());
	}

	@Test
	public void defenceAppliesTheDamageThroughArmour() {
		final Activity combat = fight();
		final ListView list = list(combat, R.id.cmList);
		final SimpleNPC fighter = first(list, SimpleNPC.Type.Fighter);
		final int hp = fighter.getCurrentHP(), sp = fighter.getCurrentSP(), armour = fighter.getArmourVP();
		click(rowOf(list, fighter), R.id.defense);
		AlertDialog defence = dialog();
		// A fighter's defence uses its High skill.
		roll(defence, R.id.deResult, fighter.getSkill(TraitLevel.High), 0);
		wheel(defence, R.id.deHPdmg).setCurrentItem(6);
		wheel(defence, R.id.deSPdmg).setCurrentItem(4);
		press(defence, BUTTON_NEGATIVE);
		assertEquals(hp - (6 - armour), fighter.getCurrentHP());
		// The negative button takes HP damage past armour. SP loses the HP and SP damage together
		// past armour, so wheels of 6 and 4 cost SP 10 - armour.
		assertEquals(sp - (10 - armour), fighter.getCurrentSP());
		assertEquals(-4, fighter.getCurrentMod());
		assertEquals(Integer.toString(fighter.getCurrentHP()), text(rowOf(list, fighter), R.id.crLife));

		final SimpleNPC mage = first(list, SimpleNPC.Type.Mage);
		click(rowOf(list, mage), R.id.defense);
		defence = dialog();
		roll(defence, R.id.deResult, mage.getSkill(TraitLevel.Low), 0);
		wheel(defence, R.id.deHPdmg).setCurrentItem(9);
		press(defence, BUTTON_POSITIVE);
		click(rowOf(list, mage), R.id.defense);
		wheel(dialog(), R.id.deHPdmg).setCurrentItem(9);
		// The second dialog is read and pressed through dialog() twice; both calls return the same
		// latest dialog.
		press(dialog(), BUTTON_NEUTRAL);
		assertEquals(mage.getTotalHP(), mage.getCurrentHP());
		// The test expects neither the positive nor the neutral press to lower the mage's HP,
		// while its modifier ends at -2.
		assertEquals(-2, mage.getCurrentMod());
	}

	@Test
	public void rowMenuActsOnTheNpcByItsState() {
		final Activity combat = fight();
		final ListView list = list(combat, R.id.cmList);
		final SimpleNPC npc = npcs(list).get(0);
		AlertDialog menu = longPress(rowOf(list, npc));
		final String delete = string(R.string.menuDeleteNPC), details = string(R.string.menuDetailsNPC);
		// An awake NPC offers Stun; once stunned the same slot offers Awake.
		assertEquals(List.of(delete, details, string(R.string.menuStunNPC), string(R.string.menuKillNPC)), titles(menu));
		choose(menu, R.string.menuStunNPC);
		assertTrue(npc.isStun());
		// A stunned NPC's attack button is disabled.
		assertFalse(rowOf(list, npc).findViewById(R.id.attack).isEnabled());
		menu = longPress(rowOf(list, npc));
		assertEquals(List.of(delete, details, string(R.string.menuAwakeNPC), string(R.string.menuKillNPC)), titles(menu));
		choose(menu, R.string.menuKillNPC);
		assertTrue(npc.isDead());
		menu = longPress(rowOf(list, npc));
		// A dead NPC offers only Revive after Delete and Details, with no Kill.
		assertEquals(List.of(delete, details, string(R.string.menuReviveNPC)), titles(menu));
		choose(menu, R.string.menuReviveNPC);
		assertFalse(npc.isDead() || npc.isStun());

		choose(longPress(rowOf(list, npc)), R.string.menuDetailsNPC);
		final Activity sheet = next(combat);
		assertEquals(npc.getName(), text(sheet, R.id.dtName));
		// Details from combat opens the sheet with Confirm shown, unlike the template sheet.
		assertTrue(sheet.findViewById(R.id.dtConfirm).isShown());

		for (int i = 3; i > 0; i--) {
			// Row 0 is deleted each time; the adapter count falls by one until the list is empty.
			choose(longPress(row(list, 0)), R.string.menuDeleteNPC);
			assertEquals(i - 1, list.getAdapter().getCount());
		}
		// An empty combat shows the cmNoOne view in place of the list.
		assertTrue(combat.findViewById(R.id.cmNoOne).isShown());
		assertFalse(list.isShown());
	}

	@Test
	public void sheetEditsTheNpcAndConfirmReplacesIt() {
		final Activity combat = fight();
		final ListView list = list(combat, R.id.cmList);
		final SimpleNPC mage = first(list, SimpleNPC.Type.Mage);
		final int position = npcs(list).indexOf(mage);
		// A plain tap on a combat row opens the NPC's sheet for editing.
		list.performItemClick(row(list, position), position, position);
		Activity sheet = next(combat);

		click(sheet, R.id.dtInitiativeEdit);
		AlertDialog picker = dialog();
		// The initiative picker runs 0 to 99, so item 40 reads 40.
		assertEquals(99, wheel(picker, R.id.pnNpcNumber).getMaxValue());
		wheel(picker, R.id.pnNpcNumber).setCurrentItem(40);
		press(picker, BUTTON_POSITIVE);
		assertEquals("40", text(sheet, R.id.dtInitiative));

		click(sheet, R.id.dtModifiersEdit);
		picker = dialog();
		assertEquals(30, wheel(picker, R.id.pnNpcNumber).getMaxValue());
		wheel(picker, R.id.pnNpcNumber).setCurrentItem(25);
		press(picker, BUTTON_POSITIVE);
		// The modifier picker has items 0 to 30, and item 25 shows as -5.
		assertEquals("-5+0=-5", text(sheet, R.id.dtModifiers));

		click(sheet, R.id.dtValuesEdit);
		final AlertDialog values = dialog();
		wheel(values, R.id.pvHPValue).setCurrentItem(5 + 20);
		// The SP wheel follows the HP wheel to the same item.
		assertEquals(5 + 20, wheel(values, R.id.pvSPValue).getCurrentItem());
		press(values, BUTTON_POSITIVE);
		// A wheel item is the value plus 20, so item 25 reads 5 for both life and stamina.
		assertEquals("5", text(sheet, R.id.dtLife));
		assertEquals("5", text(sheet, R.id.dtStamina));

		click(sheet, R.id.dtWeaponEdit);
		// Weapon 7 is the double axe and arcane 0 the kinetic attack; the sheet shows each as its
		// name followed by its damage in brackets.
		dialog().getListView().performItemClick(null, 7, 7);
		assertTrue(text(sheet, R.id.dtWeapon).startsWith(string(R.string.doubleAx) + " ("));
		click(sheet, R.id.dtArcaneWeaponEdit);
		dialog().getListView().performItemClick(null, 0, 0);
		assertTrue(text(sheet, R.id.dtArcaneWeapon).startsWith(string(R.string.kineticAttack) + " ("));

		click(sheet, R.id.dtConfirm);
		assertEquals(NpcSheet.RESULT_OK, shadowOf(sheet).getResultCode());
		returnResult(sheet, combat);
		final SimpleNPC edited = find(list, npc -> npc.getID() == mage.getID());
		// The confirmed sheet returns a new NPC object that takes the old one's place under the
		// same id.
		assertNotSame(mage, edited);
		assertEquals(40, edited.getCurrentIni());
		assertEquals(5, edited.getCurrentHP());
		assertEquals(string(R.string.kineticAttack), edited.getArcane().getName());
		// The combat row shows the edited initiative.
		assertEquals("40", text(rowOf(list, edited), R.id.crInit));

		final int row = npcs(list).indexOf(edited);
		list.performItemClick(row(list, row), row, row);
		sheet = next(combat);
		click(sheet, R.id.dtInitiativeEdit);
		wheel(dialog(), R.id.pnNpcNumber).setCurrentItem(3);
		press(dialog(), BUTTON_POSITIVE);
		// Cancel drops the pending change to 3; the list keeps the same object at the same
		// position with initiative 40.
		click(sheet, R.id.dtCancel);
		returnResult(sheet, combat);
		assertSame(edited, npcs(list).get(row));
		assertEquals(40, edited.getCurrentIni());
	}

	@Test
	public void sheetRollsAttacksDefenceAndSkillTests() {
		final Activity select = launch();
		row(list(select, R.id.slList), 9).performLongClick();
		final NpcSheet sheet = (NpcSheet) next(select);
		// The sheet's npc field is read directly to get the skills behind each roll.
		final SimpleNPC mage = sheet.npc;
		final int[][] attacks = { { R.id.dtAttackRoll, R.string.attackTest, 2 }, { R.id.dtArcaneRoll, R.string.arcaneTest, 0 } };
		for (int[] attack : attacks) {
			click(sheet, attack[0]);
			final AlertDialog dialog = dialog();
			assertEquals(string(attack[1]), text(dialog, R.id.atResultLabel));
			// Each entry is button, label and TraitLevel ordinal. The buttons array below lists
			// the levels as Top, High, Med, Low, so attack uses Med and arcane uses Top.
			roll(dialog, R.id.atResult, mage.getSkill(TraitLevel.values()[attack[2]]), 0);
			press(dialog, BUTTON_NEUTRAL);
		}
		click(sheet, R.id.dtDefenseRoll);
		// Defence on the sheet uses the Low skill, as in combat.
		roll(dialog(), R.id.deResult, mage.getSkill(TraitLevel.Low), 0);
		press(dialog(), BUTTON_NEUTRAL);

		final int[] buttons = { R.id.dtSkillTopRoll, R.id.dtSkillHighRoll, R.id.dtSkillMedRoll, R.id.dtSkillLowRoll };
		for (TraitLevel level : TraitLevel.values()) {
			click(sheet, buttons[level.ordinal()]);
			final AlertDialog test = dialog();
			final int skill = mage.getSkill(level);
			final int roll = roll(test, R.id.teResult, skill, 0);
			final int format = roll >= 20 ? R.string.testCriticalSuccessDescription
					: roll <= 1 ? R.string.testCriticalFailureDescription
							: skill + roll < 10 ? R.string.testFailureDescription : R.string.testSuccessDescription;
			final String expected = String.format(string(format), mage.getName(), Helper.getSkillName(sheet, level),
					Helper.getResultLevel(sheet, skill + roll));
			assertEquals(Html.fromHtml(expected).toString(), text(test, R.id.teTestDescription));
			press(test, BUTTON_POSITIVE);
			assertFalse(test.isShowing());
		}
	}

	@Test
	public void combatMenuRunsRoundsAddsNpcsAndEnds() {
		final Activity combat = fight();
		final ListView list = list(combat, R.id.cmList);
		click(row(list, 0), R.id.attack);
		// One confirmed attack before the new round, so the reset has something to clear.
		press(dialog(), BUTTON_POSITIVE);

		// Chooses an options menu item by id, as a tap on the menu would.
		combat.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.mcResetRound, 0);
		AlertDialog ask = dialog();
		assertEquals(string(R.string.askNewRound), shadowOf(ask).getMessage().toString());
		press(ask, BUTTON_POSITIVE);
		final Set<Integer> levelOneRolls = new HashSet<Integer>();
		for (SimpleNPC npc : npcs(list)) {
			assertEquals(0, npc.getActionsDone());
			assertEquals(0, npc.getCurrentMod());
			if (npc.getLevel() == 1) {
				levelOneRolls.add(npc.getCurrentIni() - npc.getSkill(TraitLevel.Low));
			}
		}
		// After a new round the two fighters again share one initiative roll.
		assertEquals(1, levelOneRolls.size());

		combat.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.mcAddNPC, 0);
		final Activity add = next(combat);
		// Adding NPCs reuses the team screen, with its start button labelled Add.
		assertEquals(string(R.string.add), text(add, R.id.slStartFight));
		click(row(list(add, R.id.slList), 4), R.id.srIncrease);
		click(add, R.id.slStartFight);
		assertEquals(SelectTeam.RESULT_OK, shadowOf(add).getResultCode());
		returnResult(add, combat);
		assertEquals(4, list.getCount());
		final SimpleNPC added = find(list, npc -> npc.getLevel() == 5);
		// Row 4 adds a level-5 NPC. It takes id 4, after the three already in combat, and rolls
		// its own initiative.
		assertEquals(4, added.getID());
		assertTrue(added.getCurrentIni() > added.getSkill(TraitLevel.Low));
		assertInitiativeOrder(list);

		combat.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ask = dialog();
		assertEquals(string(R.string.askEndCombat), shadowOf(ask).getMessage().toString());
		// Back only asks; the negative answer keeps the combat open.
		press(ask, BUTTON_NEGATIVE);
		assertFalse(combat.isFinishing());
		combat.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.mcEndCombat, 0);
		press(dialog(), BUTTON_POSITIVE);
		assertTrue(combat.isFinishing());
	}
}
