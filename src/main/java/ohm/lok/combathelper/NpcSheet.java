/*
 * Shows and edits the combat sheet of one SimpleNPC, which arrives serialized in the launching
 * Intent together with a request type. The request type decides which buttons can edit values and
 * which can roll. initViews inflates the layout, binds the views and wires the buttons, then calls
 * refresh, which redraws every derived value from the shared npc field. Each picker, chooser or
 * dialog callback that confirms a change updates npc and then calls refresh again. Leaving through
 * the OK, Cancel or Back button serializes npc back into the result Intent with this class's own
 * result codes.
 */
package ohm.lok.combathelper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import ohm.lok.combathelper.SimpleNPC.TraitLevel;
import ohm.lok.combathelper.dialog.AttackDialog;
import ohm.lok.combathelper.dialog.DefenseDialog;
import ohm.lok.combathelper.dialog.TestDialog;

public class NpcSheet extends Activity {

	// Request Types
	public final static int ACTIVITY_EDIT = 196609;
	/**
	 * Use mode enables the roll buttons but none of the edit buttons; view mode, or any request
	 * value other than edit or use, enables neither.
	 */
	public final static int ACTIVITY_USE  = 196610;
	public final static int ACTIVITY_VIEW = 196611;
	
	/**
	 * These are separate from the inherited Activity.RESULT_OK (-1) and RESULT_CANCELED (0), so a
	 * caller must compare the result code against these NpcSheet constants instead.
	 */
	public final static int RESULT_OK = 196609;
	public final static int RESULT_CANCEL = 196610;
	
	// Bundle Types
	public final static String BUNDLE_REQUEST_TYPE = "RequestType";
	public final static String BUNDLE_SIMPLE_NPC = "SimpleNPC";
	
	
	// Controls
	protected int req;
	/**
	 * Fetched once, when the activity object is constructed; it supplies the weapon and arcane
	 * lists shown by the two chooser dialogs.
	 */
	protected MainApplication app = MainApplication.getInstance();
	/**
	 * Kept only when the Intent has no extras; otherwise onCreate replaces it with the
	 * deserialized NPC, and every listener below reads and mutates this one field.
	 */
	protected SimpleNPC npc = new SimpleNPC(0,"null", 1, SimpleNPC.Type.Fighter);
	/**
	 * Reassigned on every initViews call, because setContentView builds a new view tree and views
	 * found earlier would no longer be on screen.
	 */
	protected TextView init, mod, hp,sp,mp, status, weapon, attack, defense, arcaneWeapon, arcane, skillTop,skillHigh,skillMid,skillLow;
	protected Button confirm, cancel, btuArcane, btuArcaneWeapon;
	
	
	 @Override
	 protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);

	        // Extract own Parameters from Bundle
	        Bundle extras = getIntent().getExtras();
	        
	        // Without extras, req stays 0, which matches neither edit nor use, so the sheet opens
	        // read only.
	        if(extras != null){
	        	npc = (SimpleNPC)extras.getSerializable(BUNDLE_SIMPLE_NPC);
	        	req = extras.getInt(BUNDLE_REQUEST_TYPE);
	        }
	        
	        initViews();
	 }
	 
	 @Override
	 public void onConfigurationChanged(Configuration newConfig) {
	     super.onConfigurationChanged(newConfig);
	     // Inflates the layout again for the new configuration; the NPC state lives in the npc
	     // field, so confirmed edits survive this rebuild.
	     initViews();
	 }
	 
	 
	 /**
	  * The order matters: the text fields and arcane buttons must be bound before initEditButtons,
	  * initRollButtons and refresh, which all dereference them.
	  */
	 protected void initViews() {
		
		 // Set Layout
		setContentView(R.layout.npc_details);
		// One builder is reused for the small labels; setLength(0) clears it before each use.
		StringBuilder sb = new StringBuilder();
		
		// ID
		TextView progView = (TextView)findViewById(R.id.dtProg);
		progView.setText(Integer.toString(npc.getID()));
		
		// Name
		TextView nameView = (TextView)findViewById(R.id.dtName);
		// Puts the rank icon on the left of the name and the archetype icon on the right.
		nameView.setCompoundDrawablesWithIntrinsicBounds(
				Helper.getRankDrawableID(npc.getLevel()), 0, Helper.getArchetypeDrawableID(npc.getType()), 0);
		nameView.setText(npc.getName());
		
		// Armour
		sb.setLength(0); sb.append("VP "); sb.append(npc.getArmourVP());
		TextView armourView = (TextView)findViewById(R.id.dtArmour);
		armourView.setText(sb);
		
		// Text-Controls
		init          = (TextView)findViewById(R.id.dtInitiative);
		mod           = (TextView)findViewById(R.id.dtModifiers);
		hp            = (TextView)findViewById(R.id.dtLife);
		sp            = (TextView)findViewById(R.id.dtStamina);
		mp            = (TextView)findViewById(R.id.dtMana);
		status        = (TextView)findViewById(R.id.dtStatus);
		weapon        = (TextView)findViewById(R.id.dtWeapon);
		attack        = (TextView)findViewById(R.id.dtAttack);
		defense       = (TextView)findViewById(R.id.dtDefense);
		arcaneWeapon  = (TextView)findViewById(R.id.dtArcaneWeapon);
		arcane        = (TextView)findViewById(R.id.dtArcane);
		skillTop      = (TextView)findViewById(R.id.dtSkillTop);
		skillHigh     = (TextView)findViewById(R.id.dtSkillHigh);
		skillMid      = (TextView)findViewById(R.id.dtSkillMed);
		skillLow      = (TextView)findViewById(R.id.dtSkillLow);
		
		// Arcane Buttons
		btuArcane     = (Button)findViewById(R.id.dtArcaneRoll);
		btuArcaneWeapon = (Button)findViewById(R.id.dtArcaneWeaponEdit);
		
		// Init Controls
		initEditButtons();
		initRollButtons();
		refresh();
		
		// OK / Cancel Buttons
		confirm = (Button)findViewById(R.id.dtConfirm);
		cancel  = (Button)findViewById(R.id.dtCancel);
		// Only edit mode offers both OK and Cancel; every other mode hides OK and relabels Cancel
		// as Back, and that button still returns a cancel result.
		if (req == ACTIVITY_EDIT) {
			// Set OK/Cancel Listeners
			confirm.setOnClickListener(exitButtonClickListener);
			cancel.setOnClickListener(exitButtonClickListener);
			
		} else {
			// Disable OK button and change Cancel to Back
			confirm.setEnabled(false);
			confirm.setVisibility(View.GONE);
			cancel.setText(R.string.back);
			cancel.setOnClickListener(exitButtonClickListener);
		}
	}


	/**
	 * Each edit button is enabled only in edit mode and gets a listener only then. The arcane
	 * weapon button always gets its listener because refresh sets its enabled state, since that
	 * also depends on the NPC having an arcane.
	 */
	protected void initEditButtons() {
		// Is editable?
		boolean enabled = (req == ACTIVITY_EDIT);
		Button button;
		
		// Edit Initiative
		button = (Button)(findViewById(R.id.dtInitiativeEdit)); button.setEnabled(enabled);
		if (enabled) button.setOnClickListener(initClickListener);
		
		// Edit Modifier
		button = (Button)(findViewById(R.id.dtModifiersEdit)); button.setEnabled(enabled);
		if (enabled) button.setOnClickListener(modEditClickListener);
		
		// Edit Values
		button = (Button)(findViewById(R.id.dtValuesEdit)); button.setEnabled(enabled);
		if (enabled) button.setOnClickListener(valuesEditClickListener);
		
		// Edit Weapon
		button = (Button)(findViewById(R.id.dtWeaponEdit)); button.setEnabled(enabled);
		if (enabled) button.setOnClickListener(weaponEditClickListener);
		
		// Edit Arcane
		btuArcaneWeapon.setOnClickListener(arcaneEditClickListener);
	}


	/**
	 * Roll buttons are enabled in edit or use mode. The four skill buttons share testClickListener
	 * and tell themselves apart by the TraitLevel stored in their tag.
	 */
	protected void initRollButtons() {
		// Rolls are allowed when editing or using
		boolean enabled = ((req == ACTIVITY_EDIT) || (req == ACTIVITY_USE));
		Button button;
		
		// Roll Attack
		button = (Button)(findViewById(R.id.dtAttackRoll)); button.setEnabled(enabled);
		if (enabled) button.setOnClickListener(attackClickListener);
		
		// Roll Arcane
		btuArcane.setOnClickListener(arcaneClickListener);
		
		// Roll Defense
		button = (Button)(findViewById(R.id.dtDefenseRoll)); button.setEnabled(enabled);
		if (enabled) button.setOnClickListener(defenseClickListener);
		
		// Roll Skill Top
		button = (Button)(findViewById(R.id.dtSkillTopRoll)); button.setEnabled(enabled);
		button.setTag(TraitLevel.Top);
		if (enabled) button.setOnClickListener(testClickListener);
		
		// Roll Skill High
		button = (Button)(findViewById(R.id.dtSkillHighRoll)); button.setEnabled(enabled);
		button.setTag(TraitLevel.High);
		if (enabled) button.setOnClickListener(testClickListener);
		
		// Roll Skill Med
		button = (Button)(findViewById(R.id.dtSkillMedRoll)); button.setEnabled(enabled);
		button.setTag(TraitLevel.Med);
		if (enabled) button.setOnClickListener(testClickListener);
		
		// Roll Skill Low
		button = (Button)(findViewById(R.id.dtSkillLowRoll)); button.setEnabled(enabled);
		button.setTag(TraitLevel.Low);
		if (enabled) button.setOnClickListener(testClickListener);

	}


	/**
	 * Can run many times, after each confirmed change, so it sets every value-dependent view and
	 * enabled state from scratch.
	 */
	protected void refresh() {
		// Fill Initiative, Modifiers
		init.setText(Integer.toString(npc.getCurrentIni()));
		// For example, current modifier -5 and stun modifier -2 display as "-5-2=-7".
		mod.setText(getValues(new int[] {npc.getCurrentMod(), npc.getStunMod()}));
		
		// Fill HP, SP, MP
		hp.setText(Integer.toString(npc.getCurrentHP()));
		sp.setText(Integer.toString(npc.getCurrentSP()));
		mp.setText(Integer.toString(npc.getCurrentMP()));
		
		// Add Conditions and Damage
		status.setText(Helper.getStatusString(this, npc));
		
		// Fetch mage-only stuff
		int modifier = npc.getModifier();
		// Mages attack with the Med trait, cast with Top and defend with Low. Every other type
		// attacks with Top and defends with High. The weapon effect bonus follows the same trait
		// choice.
		if (npc.getType() == SimpleNPC.Type.Mage) {
			// Mage (Medium for Weapon, Top for Arcane, Low for Defense)
			attack.setText(getValues(new int[] {npc.getBaseSkill(TraitLevel.Med), npc.getStatMod(TraitLevel.Med), modifier}));
			arcane.setText(getValues(new int[] {npc.getBaseSkill(TraitLevel.Top), npc.getStatMod(TraitLevel.Top), modifier}));
			weapon.setText(npc.getWeapon().toString(npc.getEffectBonus(TraitLevel.Med, TraitLevel.Med)));
			arcaneWeapon.setText(npc.getArcane().toString(npc.getEffectBonus(TraitLevel.Top, TraitLevel.High)));
			defense.setText(getValues(new int[] {npc.getBaseSkill(TraitLevel.Low), npc.getStatMod(TraitLevel.Low), modifier}));
		} else {
			// Normal (Top for Weapon, no Arcane, High for Defense)
			attack.setText(getValues(new int[] {npc.getBaseSkill(TraitLevel.Top), npc.getStatMod(TraitLevel.Top), modifier}));
			// A non-mage shows only the general modifier here; with modifier -3 the text is
			// "0+0-3=-3".
			arcane.setText(getValues(new int[] {0, 0, modifier}));
			weapon.setText(npc.getWeapon().toString(npc.getEffectBonus(TraitLevel.Top, TraitLevel.High)));
			arcaneWeapon.setText(R.string.unavailable);
			defense.setText(getValues(new int[] {npc.getBaseSkill(TraitLevel.High), npc.getStatMod(TraitLevel.High), modifier}));
		}
		// Selecting the TextViews is what allows marquee ellipsizing to scroll long weapon texts,
		// if the layout enables it.
		weapon.setSelected(true); arcaneWeapon.setSelected(true);
		
		// Set skills
		skillTop.setText(getValues(TraitLevel.Top, modifier));
		skillHigh.setText(getValues(TraitLevel.High, modifier));
		skillMid.setText(getValues(TraitLevel.Med, modifier));
		skillLow.setText(getValues(TraitLevel.Low, modifier));
		
		// Set enabled switches
		btuArcane.setEnabled(((req == ACTIVITY_EDIT) || (req == ACTIVITY_USE)) && npc.canCast());
		btuArcaneWeapon.setEnabled((req == ACTIVITY_EDIT) && (npc.getArcane() != null));
	}




	/**
	 * The confirm button yields RESULT_OK and any other button yields RESULT_CANCEL. The npc,
	 * including any changes already applied, is returned in both cases, so the caller must rely on
	 * the result code to decide whether to keep it.
	 */
	private View.OnClickListener exitButtonClickListener = new View.OnClickListener() {
		public void onClick(View v) {
	   		int result;
			
			if (v == confirm) result = RESULT_OK;
			else result = RESULT_CANCEL;
			
			Bundle bundle = new Bundle();
			bundle.putSerializable(BUNDLE_SIMPLE_NPC, npc);
			
			// Create a new Intent, which will be the return-Intent
			Intent mIntent = new Intent();
			mIntent.putExtras(bundle);
			
			// Set Result
			NpcSheet.this.setResult(result, mIntent);
			
			// Quit and return to calling Activity
			NpcSheet.this.finish();
		}
	};
	
	
	
	/**
	 * The dialog receives npc itself, so a confirmed attack is followed by a refresh that redraws
	 * whatever the dialog changed.
	 */
	private View.OnClickListener attackClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			new AttackDialog(v.getContext(), npc, AttackDialog.ATTACK_TYPE_MELEE, attackReadyListener).show();
		}
	};
	
	private View.OnClickListener arcaneClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			new AttackDialog(v.getContext(), npc, AttackDialog.ATTACK_TYPE_ARCANE, attackReadyListener).show();
		}
	};
	
	/**
	 * Shared by the melee and arcane attack dialogs; a cancelled dialog leaves the sheet as it is.
	 */
	private AttackDialog.ReadyListener attackReadyListener = new AttackDialog.ReadyListener() {
		@Override
		public void ready(boolean confirmed) {
			if (confirmed) refresh();
		}
	};
	
	
	
	private View.OnClickListener defenseClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			new DefenseDialog(v.getContext(), npc, defenseReadyListener).show();
		}
	};
	
	private DefenseDialog.ReadyListener defenseReadyListener = new DefenseDialog.ReadyListener() {
		@Override
		public void ready(boolean confirmed) {
			if (confirmed) NpcSheet.this.refresh();
		}
	};
	
	
	
	private View.OnClickListener initClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Lets the user pick an initiative from 0 to 99, preset to the current value; npc is
			// passed as reference data, which initReadyListener ignores.
			new PickNumber(v.getContext(), R.string.changeInitiative, R.string.selectInitiative, R.string.INI,
						0, 99, npc.getCurrentIni(), npc, initReadyListener).show();
		}
	};
	
	private PickNumber.ReadyListener initReadyListener = new PickNumber.ReadyListener() {
		@Override
		public void ready(boolean confirmed, int newValue, Object refData) {
			if (confirmed) {
				npc.setCurrentIni(newValue);
				refresh();
			}
		}
	};



	private View.OnClickListener modEditClickListener = new View.OnClickListener() {
		// The modifier picker only allows values from -30 to 0, starting at the current modifier.
		public void onClick(View v) {
			// Launch NumberPicker
			new PickNumber(v.getContext(), R.string.changeModifiers, R.string.selectModifiers, R.string.MOD, -30, 0,
					npc.getCurrentMod(), npc, modReadyListener).show();
		}
	};
	
	private PickNumber.ReadyListener modReadyListener = new PickNumber.ReadyListener() {
		@Override
		public void ready(boolean confirmed, int newValue, Object refData) {
			if (confirmed) {
				npc.setCurrentMod(newValue);
				refresh();
			}
		}
	};
	
	
	

	private View.OnClickListener valuesEditClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			new PickHPSPMP(v.getContext(), npc, valuesReadyListener).show();
		}
	};
	
	private PickHPSPMP.ReadyListener valuesReadyListener = new PickHPSPMP.ReadyListener() {
		@Override
		public void ready(boolean confirmed, int newHP, int newSP, int newMP, SimpleNPC npc) {
			if (confirmed) {
				npc.setCurrentHP(newHP); npc.setCurrentSP(newSP); npc.setCurrentMP(newMP);
				NpcSheet.this.refresh();
			}
		}
	};
	
	

	private View.OnClickListener weaponEditClickListener = new View.OnClickListener() {
		public void onClick(final View v) {
			Context context = v.getContext();
	        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
	        builder.setTitle(R.string.headerChooseWeapon);
			           
	        // Fill the weapon list
	        CharSequence[] contents = new CharSequence[app.getWeaponCount()];
	        // selected stays -1, meaning no preselected row, unless the NPC's weapon is the very
	        // same object as an entry in the application list; equal but separate objects do not
	        // match.
	        Weapon selectedWeapon = npc.getWeapon(); int selected = -1;
	        // Fills contents at the same indices as the application list, so a clicked row index
	        // maps directly back to app.getWeapon; if the second entry is the NPC's weapon,
	        // selected becomes 1.
	        for (int i=app.getWeaponCount()-1; i>=0; i--) {
	        	Weapon wp = app.getWeapon(i);
	        	if (wp == selectedWeapon) selected = i;
	        	contents[i] = wp.getName();
	        }
	        
	        // Fill the dialog
	        builder.setSingleChoiceItems(contents, selected, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int item) {
					// Equip selected weapon to npc
					npc.setWeapon(app.getWeapon(item));
					// The chooser has no OK button: the first tap equips the weapon, closes the
					// list and refreshes the sheet.
					dialog.dismiss();
					NpcSheet.this.refresh();
				}
			});
	        
	        // Prepare modal window
	        AlertDialog alert = builder.create();
	        alert.show();
	    }
	};
	
	

	private View.OnClickListener arcaneEditClickListener = new View.OnClickListener() {
		public void onClick(final View v) {
			Context context = v.getContext();
			final AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(R.string.headerChooseArcane);
			           
	        // Fill the arcane list
	        CharSequence[] contents = new CharSequence[app.getArcaneCount()];
	        AttackArcane selectedArcane = npc.getArcane(); int selected = -1;
	        // Works like the weapon chooser: same index mapping, identity match for the
	        // preselected row, and a single tap equips and closes.
	        for (int i=app.getArcaneCount()-1; i>=0; i--) {
	        	AttackArcane ar = app.getArcane(i);
	        	if (ar == selectedArcane) selected = i;
	        	contents[i] = ar.getName();
	        }
	        
	        // Fill the dialog
	        builder.setSingleChoiceItems(contents, selected, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int item) {
					// Equip selected arcane to npc
					npc.setArcane(app.getArcane(item));
					dialog.dismiss();
					NpcSheet.this.refresh();
				}
			});
	        
	        // Prepare modal window
	        AlertDialog alert = builder.create();
	        alert.show();
		}
	};
	





	/**
	 * Falls back to the Med level when the tag is missing or not a TraitLevel. The null ready
	 * listener means the sheet is not refreshed after a test.
	 */
	private View.OnClickListener testClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Get Tag
			TraitLevel skill = TraitLevel.Med;
			if (v.getTag() instanceof TraitLevel) skill = (TraitLevel)v.getTag();
			
			// Launch Dialog with Modifier from tag
			new TestDialog(v.getContext(), skill, npc, null).show();
		}
	};





	

	/**
	 * Builds the same base skill, stat modifier and general modifier sum as refresh uses for
	 * attack and defense, for the given trait level.
	 */
	protected String getValues(TraitLevel level, int modifier) {
		return getValues(new int[] {npc.getBaseSkill(level), npc.getStatMod(level), modifier});
	}



	/**
	 * The first value is written unsigned and later ones get "+" unless negative, since a negative
	 * value prints its own minus; for example, {12, 3, -4} gives "12+3-4=11". An empty array gives
	 * an empty string.
	 */
	protected String getValues(int[] values) {
		StringBuilder retVal = new StringBuilder();
		
		if (values.length > 0) {
			// Append values with their signs and sum them up
			retVal.append(values[0]); int result = values[0];
			for (int i=1; i<values.length; i++) {
				retVal.append(values[i] >= 0 ? "+" : ""); retVal.append(values[i]);
				result += values[i];
			}
			
			// Calculate Result
			retVal.append("="); retVal.append(result);
		}
		return retVal.toString();
	}
	
}
