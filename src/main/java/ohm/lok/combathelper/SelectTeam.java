/*
 * Lets the user build a group of generic NPCs by choosing how many of each level and archetype to
 * include. It then either starts a combat with them or hands them back to the calling activity.
 * Each SimpleNPCAmount row holds a template NPC and a chosen count. The adapter keeps a running
 * total that the add, subtract and pick-number controls check against the per-row and overall
 * caps. Each count change is passed on so the activity can refresh the total label and enable the
 * Fight button once at least one NPC is chosen. On confirmation the counts are expanded into newly
 * named, numbered NPCs.
 */
package ohm.lok.combathelper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import ohm.lok.combathelper.dialog.HelpDialog;
import ohm.lok.combathelper.objects.HelpDescriptor;

public class SelectTeam extends Activity {
	public static final String BUNDLE_REQUEST_TYPE = "RequestType";
	public static final int ACTIVITY_SELECT = 0x00010001;
	public static final int ACTIVITY_ADD = 0x00010002;

	/**
	 * Declared here, so inside this class these hide Activity's own result codes of the same
	 * names; sent with setResult after an ADD request.
	 */
	public static final int RESULT_OK = 0x00010001;
	public static final int RESULT_CANCEL = 0x00010002;

	/**
	 * Caps checked by addCheck and the pick-number dialog: at most 20 NPCs in all and 15 in any
	 * one row.
	 */
	private static final int MAX_NPC_TOTAL = 20;
	private static final int MAX_NPC_PER_TYPE = 15;

	/**
	 * Rows are fighters for levels 1 to getLevels() first, then mages; the list outlives view
	 * rebuilds, so counts persist across configuration changes.
	 */
	ArrayList<SimpleNPCAmount> npcTemplate;
	ListView lvMain;
	TextView tvTotal;
	Button btFight;

	/**
	 * Stays ACTIVITY_SELECT without extras; a bundle lacking the key yields 0, which matches
	 * neither mode and so also behaves as select.
	 */
	protected int req;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		npcTemplate = new ArrayList<SimpleNPCAmount>();

		// init template
		for (int i = 0; i < SimpleNPC.getLevels(); i++) {
			// Template NPCs get id 0 and their level's default name; real ids and names are given
			// when the team is built.
			npcTemplate.add(new SimpleNPCAmount(new SimpleNPC(0, i + 1, SimpleNPC.Type.Fighter)));
		}
		for (int i = 0; i < SimpleNPC.getLevels(); i++) {
			npcTemplate.add(new SimpleNPCAmount(new SimpleNPC(0, i + 1, SimpleNPC.Type.Mage)));
		}

		req = SelectTeam.ACTIVITY_SELECT;
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			req = extras.getInt(BUNDLE_REQUEST_TYPE);
		}

		initViews();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The new adapter made by initViews recounts the total from npcTemplate, so selections
		// survive the rebuild.
		initViews();
	};

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Opening the options menu shows the about help dialog instead; returning false keeps the
		// menu itself from being displayed.
		HelpDescriptor actHelp = HelpDescriptor.getHelp(HelpDescriptor.HELP_ABOUT);
		new HelpDialog(this, actHelp, null).show();
		return false;
	}

	// Gui Handling
	private void initViews() {
		setContentView(R.layout.npc_select);
		SimpleNPCAmountAdapter adapter = new SimpleNPCAmountAdapter(this, R.layout.npc_select_row, npcTemplate);
		lvMain = (ListView) findViewById(R.id.slList);
		lvMain.setAdapter(adapter);
		lvMain.setTextFilterEnabled(false);
		lvMain.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Long press opens the template NPC's sheet in use mode.
				SimpleNPC npc = ((SimpleNPCAmount) parent.getItemAtPosition(position)).npc;
				Bundle bundle = new Bundle();
				bundle.putSerializable(NpcSheet.BUNDLE_SIMPLE_NPC, npc);
				bundle.putInt(NpcSheet.BUNDLE_REQUEST_TYPE, NpcSheet.ACTIVITY_USE);
				Intent i = new Intent(parent.getContext(), NpcSheet.class);
				i.putExtras(bundle);
				startActivity(i);
				return false;
			}
		});
		adapter.setOnContentChangedListener(contentChangedListener);
		tvTotal = (TextView) findViewById(R.id.slTotalCount);
		btFight = (Button) findViewById(R.id.slStartFight);

		if (req == SelectTeam.ACTIVITY_ADD) {
			btFight.setText(R.string.add);
		}
		btFight.setOnClickListener(fightClickListener);

		refresh();
	}

	private void refresh() {
		SimpleNPCAmountAdapter adapter = ((SimpleNPCAmountAdapter) lvMain.getAdapter());

		tvTotal.setText(Integer.toString(adapter.getTotalNPC()));
		// Fight stays disabled until at least one NPC is chosen.
		btFight.setEnabled(adapter.getTotalNPC() > 0);
	}

	// Listeners

	ClickableArrayAdapter.OnContentChangedListener contentChangedListener = new ClickableArrayAdapter.OnContentChangedListener() {
		@Override
		public void onListViewContentChanged(ListView l) {
			refresh();
		}
	};

	View.OnClickListener fightClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			ArrayList<SimpleNPC> data = new ArrayList<SimpleNPC>();

			SimpleNPCAmountAdapter adapter = (SimpleNPCAmountAdapter) lvMain.getAdapter();
			int idCnt = 1;
			// Walks rows from last to first, so mages come out before fighters, highest level
			// first; with 2 level-3 mages and 1 level-1 fighter, the mages get ids 1 and 2 and the
			// fighter 3.
			for (int i = adapter.getCount() - 1; i >= 0; i--) {
				SimpleNPCAmount npcAmount = adapter.getItem(i);
				int j = npcAmount.count - 1;
				while (j >= 0) {
					data.add(new SimpleNPC(idCnt++, Helper.getRandomName(SelectTeam.this), npcAmount.npc.getLevel(),
							npcAmount.npc.getType()));
					j--;
				}
			}

			Bundle bundle = new Bundle();
			bundle.putSerializable(PerformCombat.BUNDLE_SIMPLE_NPC_ARRAY, data);

			// In ADD mode the list goes back to the caller and this activity finishes; otherwise a
			// combat activity is started and this one is not finished.
			if (req == SelectTeam.ACTIVITY_ADD) {
				Intent mIntent = new Intent();
				mIntent.putExtras(bundle);
				setResult(SelectTeam.RESULT_OK, mIntent);
				finish();
			} else {
				Intent i = new Intent(v.getContext(), PerformCombat.class);
				i.putExtras(bundle);
				startActivity(i);
			}
		}
	};

	// Helper Classes
	protected class SimpleNPCAmount {
		SimpleNPC npc;
		/**
		 * Starts at 0 and is kept within 0..MAX_NPC_PER_TYPE by the row controls.
		 */
		int count;

		public SimpleNPCAmount(SimpleNPC npc) {
			super();
			this.npc = npc;
			this.count = 0;
		}
	}

	private class SimpleNPCAmountAdapter extends ClickableArrayAdapter<SimpleNPCAmount> {
		/**
		 * Sum of all row counts; addCheck and subCheck adjust it per step, and refreshCount
		 * rebuilds it after a dialog sets a count directly.
		 */
		int totalCount;

		public SimpleNPCAmountAdapter(Context context, int textViewResourceId, List<SimpleNPCAmount> objects) {
			super(context, textViewResourceId, objects);
			refreshCount();
		}

		@Override
		protected ViewCache createCache(View convertView) {
			SimpleNPCAmountViewCache viewCache = new SimpleNPCAmountViewCache(convertView);

			viewCache.add.setOnClickListener(new OnClickListener(viewCache) {
				@Override
				public void onClick(View v, ViewCache viewCache) {
					SimpleNPCAmount npcAmount = (SimpleNPCAmount) viewCache.data;
					// addCheck returns the old value once the row is at 15 or the total at 20; the
					// button text is set here without rebinding the row.
					npcAmount.count = addCheck(npcAmount.count);
					((SimpleNPCAmountViewCache) viewCache).set.setText(Integer.toString(npcAmount.count));
					OnContentChanged(lvMain);
				}
			});
			viewCache.sub.setOnClickListener(new OnClickListener(viewCache) {
				@Override
				public void onClick(View v, ViewCache viewCache) {
					SimpleNPCAmount npcAmount = (SimpleNPCAmount) viewCache.data;
					npcAmount.count = subCheck(npcAmount.count);
					((SimpleNPCAmountViewCache) viewCache).set.setText(Integer.toString(npcAmount.count));
					OnContentChanged(lvMain);
				}
			});
			viewCache.set.setOnClickListener(new OnClickListener(viewCache) {
				@Override
				public void onClick(View v, ViewCache viewCache) {
					SimpleNPCAmount npcAmount = (SimpleNPCAmount) viewCache.data;
					int totalNpc = getTotalNPC();
					// At the overall cap, only rows that already hold NPCs may open the picker,
					// since they can still be lowered.
					if (totalNpc >= MAX_NPC_TOTAL && npcAmount.count == 0) {
						Toast.makeText(v.getContext(), v.getContext().getString(R.string.maxNpcReach), Toast.LENGTH_SHORT)
								.show();
					} else {
						// The row may take what the other rows leave free, capped per type: with
						// 18 chosen and 3 of them here, the limit is 20 - 15 = 5.
						int maxAmount = MAX_NPC_TOTAL - (totalNpc - npcAmount.count);
						if (maxAmount > MAX_NPC_PER_TYPE) {
							maxAmount = MAX_NPC_PER_TYPE;
						}
						// The row object is passed as the dialog's data so the ready listener
						// knows which count to set.
						new PickNumber(v.getContext(), R.string.enemyCount, R.string.chooseEnemyCount, R.string.npc, 0,
								maxAmount, npcAmount.count, npcAmount, setAmountReadyListener).show();
					}
				}
			});
			return viewCache;
		}

		@Override
		protected void bindData(ViewCache viewCache) {
			SimpleNPCAmountViewCache myViewCache = (SimpleNPCAmountViewCache) viewCache;
			SimpleNPCAmount npcAmount = (SimpleNPCAmount) myViewCache.data;

			myViewCache.name.setCompoundDrawablesWithIntrinsicBounds(Helper.getRankDrawableID(npcAmount.npc.getLevel()),
					0, Helper.getArchetypeDrawableID(npcAmount.npc.getType()), 0);
			myViewCache.name.setText(npcAmount.npc.getName());
			myViewCache.hp.setText(Integer.toString(npcAmount.npc.getTotalHP()));
			myViewCache.mp.setText(Integer.toString(npcAmount.npc.getTotalMP()));
			// Attack shows the Top skill and defense the High skill, both including the stat
			// modifier.
			myViewCache.attack.setText(Integer.toString(npcAmount.npc.getSkill(SimpleNPC.TraitLevel.Top)));
			myViewCache.defense.setText(Integer.toString(npcAmount.npc.getSkill(SimpleNPC.TraitLevel.High)));
			myViewCache.set.setText(Integer.toString(npcAmount.count));

		}

		private class SimpleNPCAmountViewCache extends ViewCache {
			TextView name;
			TextView hp;
			TextView mp;
			TextView attack;
			TextView defense;
			Button add;
			Button sub;
			Button set;

			public SimpleNPCAmountViewCache(View baseView) {
				super(baseView);
			}

			@Override
			protected void findAllViews(View baseView) {
				name = (TextView) this.baseView.findViewById(R.id.srName);
				hp = (TextView) this.baseView.findViewById(R.id.srHP);
				mp = (TextView) this.baseView.findViewById(R.id.srMP);
				attack = (TextView) this.baseView.findViewById(R.id.srAttack);
				defense = (TextView) this.baseView.findViewById(R.id.srDefense);
				add = (Button) this.baseView.findViewById(R.id.srIncrease);
				set = (Button) this.baseView.findViewById(R.id.srAmount);
				sub = (Button) this.baseView.findViewById(R.id.srDecrease);
			}

		}

		/**
		 * Steps up only while both caps allow it, updating totalCount in the same step.
		 */
		protected int addCheck(int val) {
			int retVal = val;
			if (totalCount < MAX_NPC_TOTAL && retVal < MAX_NPC_PER_TYPE) {
				retVal++;
				totalCount++;
			}
			return retVal;
		}

		/**
		 * Steps down, never below zero, keeping totalCount in step.
		 */
		protected int subCheck(int val) {
			int retVal = val;
			if (totalCount > 0 && retVal > 0) {
				retVal--;
				totalCount--;
			}
			return retVal;
		}

		protected void refreshCount() {
			int tot = this.getCount();
			totalCount = 0;
			for (int i = 0; i < tot; i++) {
				totalCount += getItem(i).count;
			}
		}

		public int getTotalNPC() {
			return totalCount;
		}

		PickNumber.ReadyListener setAmountReadyListener = new PickNumber.ReadyListener() {
			@Override
			public void ready(boolean confirmed, int newValue, Object data) {
				// A cancelled dialog changes nothing; on confirm the total is recounted and the
				// list rebound.
				if (confirmed) {
					((SimpleNPCAmount) data).count = newValue;
					refreshCount();
					notifyDataSetChanged();
					OnContentChanged(lvMain);
				}
			}
		};
	}
}
