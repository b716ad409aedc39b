/*
 * Runs a combat tracker screen that lists the NPCs taking part, ordered by initiative, and lets
 * the user edit, stun, kill, revive, delete or add them. The NPC list arrives as a serialized
 * array in the launching intent and is held in npcTeam, which also backs the list adapter, so
 * every change goes through npcTeam and then refreshList to re-sort and redraw. Each NPC gets a
 * running ID from lastNpcID when it enters the screen, and that ID is how edited NPCs coming back
 * from NpcSheet find their slot. resetRound rolls fresh initiative, and the attack and defense
 * buttons of each row open dialogs that refresh the list when confirmed.
 */
package ohm.lok.combathelper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import ohm.lok.combathelper.dialog.AttackDialog;
import ohm.lok.combathelper.dialog.DefenseDialog;
import ohm.util.Dice;

public class PerformCombat extends Activity {
	public final static String BUNDLE_SIMPLE_NPC_ARRAY = "SimpleNPCArray";
	
	ListView lvMain;
	/**
	 * Last ID handed out; IDs grow from 1 and are never reused, even after deletions, so later
	 * additions cannot collide with earlier ones.
	 */
	int lastNpcID;
	/**
	 * Shared by the adapter as its backing list, so sorting through the adapter also reorders this
	 * list.
	 */
	ArrayList<SimpleNPC> npcTeam;
	
	protected AdapterView.OnItemClickListener listViewItemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			showDetails((SimpleNPC) parent.getItemAtPosition(position));
		}
		
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// An edited NPC is a new deserialized object, so it replaces the old entry found by ID; if
		// no entry matches, the list is only re-sorted.
		if ((requestCode == NpcSheet.ACTIVITY_EDIT) && (resultCode == NpcSheet.RESULT_OK)) {				
			Bundle extras = data.getExtras();
			if (extras != null) {
				SimpleNPC modNpc = (SimpleNPC) extras.getSerializable(NpcSheet.BUNDLE_SIMPLE_NPC);
				int modNpcId = modNpc.getID();
				for (int i=npcTeam.size()-1; i>=0; i--)
					if (npcTeam.get(i).getID() == modNpcId) {
						npcTeam.set(i, modNpc);
						break;
					}					
				refreshList();
			}
		} else if ((requestCode == SelectTeam.ACTIVITY_ADD) && (resultCode == SelectTeam.RESULT_OK)) {				
			// New NPCs are numbered by continuing from lastNpcID, then given initiative for the
			// current round on their own, leaving the existing NPCs' values untouched.
			ArrayList<SimpleNPC> newNpc = getSimpleNPCArrayFromExtras(data.getExtras());
			
			if (newNpc.size() > 0) {
				resetRound(newNpc);
				npcTeam.addAll(newNpc);				
				refreshList();
				// The list may have been hidden because it was empty before this addition.
				showData();
			}
		}	
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must be reset before reading extras, which number the incoming NPCs starting at 1.
		lastNpcID = 0;
		npcTeam = getSimpleNPCArrayFromExtras(getIntent().getExtras());			
		
		initViews();
		resetRound();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {		
		super.onConfigurationChanged(newConfig);
		
		// Rebuilding the layout creates a new ListView, so the adapter, context menu and click
		// listener are attached again to the same npcTeam.
		initViews();
		refreshList();
	}
	
	protected void initViews() {
		setContentView(R.layout.npc_combat);
		
		lvMain = (ListView) findViewById(R.id.cmList);
	    lvMain.setAdapter(new SimpleNPCAdapter(this, R.layout.npc_combat_row, npcTeam));
	    lvMain.setTextFilterEnabled(false);
	    registerForContextMenu(lvMain);
	    
	    lvMain.setOnItemClickListener(listViewItemClickListener);
	    
	    if (npcTeam.size() <= 0)
	    	showNoData();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    boolean retVal;
	        
	    // With NPCs present, back asks for confirmation instead of leaving; with an empty list it
	    // closes the screen as usual.
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && (npcTeam.size() > 0)) {
	    	askEndCombat();
	    	retVal = true;
	    } else {
	        retVal = super.onKeyDown(keyCode, event);
	    }
	    
	    return retVal;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean retVal;
		
		// The combat menu is only inflated when there are NPCs at the moment the menu is created.
		if (npcTeam.size() > 0) {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.menu_combat, menu);
			retVal = true;
		} else {
			retVal = super.onCreateOptionsMenu(menu);
		}
		
		return retVal;
	}	
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal = true;
        
        switch (item.getItemId()) {
        case R.id.mcEndCombat:
        	askEndCombat();
        	break;
        case R.id.mcResetRound:
        	askResetRound();
        	break;
        case R.id.mcAddNPC:
        	Bundle bundle = new Bundle();                
            bundle.putInt(SelectTeam.BUNDLE_REQUEST_TYPE, SelectTeam.ACTIVITY_ADD);
            
        	Intent i = new Intent(this, SelectTeam.class);
        	i.putExtras(bundle);
        	startActivityForResult(i, SelectTeam.ACTIVITY_ADD);
        	break;
        default:
            retVal = super.onOptionsItemSelected(item);
        }
        
        return retVal;
    }	
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_combat_row, menu);
		
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		SimpleNPC npc = (SimpleNPC) lvMain.getItemAtPosition(info.position);
		
		menu.setHeaderIcon(Helper.getRankDrawableID(npc.getLevel()));
		menu.setHeaderTitle(npc.getName());
		
		// Only the items matching the NPC's state are made visible: dead NPCs offer revive; living
		// ones offer kill plus either awake or stun.
		if (npc.isDead())
			menu.findItem(R.id.mcrReviveNPC).setVisible(true);
		else {
			menu.findItem(R.id.mcrKillNPC).setVisible(true);
			
			if (npc.isStun())
				menu.findItem(R.id.mcrAwakeNPC).setVisible(true);
			else
				menu.findItem(R.id.mcrStunNPC).setVisible(true);
		}
	}
	
	@Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean retVal = true;
        
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		SimpleNPC npc = (SimpleNPC) lvMain.getItemAtPosition(info.position);
        
        switch (item.getItemId()) {
        case R.id.mcrDeleteNPC:
        	// The position indexes npcTeam directly, which relies on the list showing npcTeam in
        	// its current sorted order.
        	npcTeam.remove(info.position);
        	if (npcTeam.size() > 0)
        		refreshList();
        	else
        		showNoData();
        	break;
        case R.id.mcrDetailsNPC:
        	showDetails(npc);      	
        	break;
        case R.id.mcrStunNPC:
        	// stunned
        	npc.setStatus(SimpleNPC.STATUS_STUN);
        	refreshList();        	
        	break;
        case R.id.mcrReviveNPC:
        // Reviving a dead NPC and waking a stunned one both lead to the same awake status.
        case R.id.mcrAwakeNPC:
        	// alive
        	npc.setStatus(SimpleNPC.STATUS_AWAKE);
        	refreshList();        	
        	break;
        case R.id.mcrKillNPC:
        	// dead
        	npc.setStatus(SimpleNPC.STATUS_DEAD);
        	refreshList();        	
        	break;
        default:
            retVal = super.onOptionsItemSelected(item);
        }
        
        return retVal;
    }
	
	/**
	 * Binds each NPC to a row and wires the row's attack and defense buttons, which open dialogs
	 * on the NPC bound to that row at click time.
	 */
	private class SimpleNPCAdapter extends ClickableArrayAdapter<SimpleNPC> {
		private class SimpleNPCCache extends ClickableArrayAdapter<SimpleNPC>.ViewCache {
			/**
			 * Row views are looked up once per row in findAllViews and kept here so bindData does
			 * not search the layout again.
			 */
			TextView prog, name, actions, status, modifier, hp, sp, mp, init;
			Button attack, defense;
			
			public SimpleNPCCache(View baseView) {
				super(baseView);
			}
			
			@Override
			protected void findAllViews(View baseView) {
				prog = (TextView) baseView.findViewById(R.id.crProg);
	    		name = (TextView) baseView.findViewById(R.id.crName);
	    		actions = (TextView) baseView.findViewById(R.id.crActions);
	    		status = (TextView) baseView.findViewById(R.id.crStatus);
	    		modifier = (TextView) baseView.findViewById(R.id.crModifier);
	    		hp = (TextView) baseView.findViewById(R.id.crLife);
	    		sp = (TextView) baseView.findViewById(R.id.crStamina);
	    		mp = (TextView) baseView.findViewById(R.id.crMana);
	    		init = (TextView) baseView.findViewById(R.id.crInit);
	    		
	    		attack = (Button) baseView.findViewById(R.id.attack);
	    		defense = (Button) baseView.findViewById(R.id.defense);
			}			
		}
		
		private AttackDialog.ReadyListener attackDialogReadyListener = new AttackDialog.ReadyListener() {
			@Override
			public void ready(boolean confirmed) {
				// Only a confirmed dialog changes the NPC, so only then is the list re-sorted and
				// redrawn.
				if (confirmed)
					refreshList();
			}			
		};
		
		private DefenseDialog.ReadyListener defenseDialogReadyListener = new DefenseDialog.ReadyListener() {
			@Override
			public void ready(boolean confirmed) {
				if (confirmed)
					refreshList();
			}			
		};
		
		public SimpleNPCAdapter(Context context, int resourceId, List<SimpleNPC> objects) {
			super(context, resourceId, objects);
		}
		
		@Override
		protected ClickableArrayAdapter<SimpleNPC>.ViewCache createCache(View convertView) {
			SimpleNPCCache cache = new SimpleNPCCache(convertView);
			// The listener reads the NPC from the cache at click time, so a recycled row acts on
			// whatever NPC it currently shows.
			cache.attack.setOnClickListener(new ClickableArrayAdapter<SimpleNPC>.OnClickListener(cache) {
	            @Override
	            public void onClick(View v, ClickableArrayAdapter<SimpleNPC>.ViewCache viewCache) {
	            	SimpleNPC npc = (SimpleNPC) viewCache.data;
	            	
	            	// spell casters open the dialog on spell casting, the others on melee
	            	int action;
	            	if (npc.canCast())
	            		action = AttackDialog.ATTACK_TYPE_ARCANE;
	            	else
	            		action = AttackDialog.ATTACK_TYPE_MELEE;
	            	
	            	new AttackDialog(v.getContext(), npc, action, attackDialogReadyListener).show();
	            }
	        });
			
			cache.defense.setOnClickListener(new ClickableArrayAdapter<SimpleNPC>.OnClickListener(cache) {
	            @Override
	            public void onClick(View v, ClickableArrayAdapter<SimpleNPC>.ViewCache viewCache) {
	                new DefenseDialog(v.getContext(), (SimpleNPC) viewCache.data, defenseDialogReadyListener).show();                        	
	            }
	        });
			
			return cache;
		}
		
		@Override
		protected void bindData(ClickableArrayAdapter<SimpleNPC>.ViewCache viewCache) {
			SimpleNPCCache cache = (SimpleNPCCache) viewCache;
			SimpleNPC npc = (SimpleNPC) cache.data;
			// Attack and defense are only available to NPCs that are active.
			boolean enabled = npc.isActive();
				
			cache.prog.setText(Integer.toString(npc.getID()));
	    	cache.name.setCompoundDrawablesWithIntrinsicBounds(Helper.getRankDrawableID(npc.getLevel()), 0, Helper.getArchetypeDrawableID(npc.getType()), 0);
	    	cache.name.setText(npc.getName());	    
	    	cache.actions.setText(Integer.toString(npc.getActionsDone()));
	    	cache.status.setText(Helper.getStatusString(PerformCombat.this, npc));
	    	cache.modifier.setText(Integer.toString(npc.getModifier()));
	    	cache.hp.setText(Integer.toString(npc.getCurrentHP()));
	    	cache.sp.setText(Integer.toString(npc.getCurrentSP()));
	    	cache.mp.setText(Integer.toString(npc.getCurrentMP()));
	    	cache.init.setText(Integer.toString(npc.getCurrentIni()));
	    	
	    	if (npc.canCast())
	    		cache.attack.setBackgroundResource(R.drawable.ic_glove);
	    	else
	    		cache.attack.setBackgroundResource(R.drawable.ic_xsword);
	    	cache.attack.setEnabled(enabled);
	    	cache.defense.setEnabled(enabled);
	    }
	}

	/**
	 * Puts active NPCs before inactive ones; active NPCs are ordered by falling initiative, and
	 * inactive ones by rising initiative, because that branch compares in reverse before the final
	 * negation.
	 */
	private class SimpleNPCInitComparator implements Comparator<SimpleNPC> {
		@Override
		public int compare(SimpleNPC object1, SimpleNPC object2) {
			int retVal;
			
			if (object1.isActive()) {
				if (object2.isActive())
					retVal = Integer.signum(object1.getCurrentIni()-object2.getCurrentIni());
				else
					retVal = 1;
			} else {
				if (object2.isActive())
					retVal = -1;
				else
					retVal = Integer.signum(object2.getCurrentIni()-object1.getCurrentIni());
			}
			
			// Negating flips the ascending result into descending order: active A with 12 and
			// active B with 8 gives signum(4) = 1, returned as -1, so A comes first.
			return -retVal;
		}			
	}
	
	private void askEndCombat() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(Helper.getText(this, R.string.endCombat));
		builder.setMessage(Helper.getText(this, R.string.askEndCombat));
		// Not cancelable, so the user must choose yes or no.
		builder.setCancelable(false);
		
		builder.setPositiveButton(Helper.getText(this, R.string.yes), new DialogInterface.OnClickListener() {			
			@Override
			public void onClick(DialogInterface dialog, int id) {
				finish();					
			}
		});
		
		builder.setNegativeButton(Helper.getText(this, R.string.no), new DialogInterface.OnClickListener() {						
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();					
			}
		});
		
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	private void askResetRound() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(Helper.getText(this, R.string.newRound));
		builder.setMessage(Helper.getText(this, R.string.askNewRound));
		builder.setCancelable(false);
		
		builder.setPositiveButton(Helper.getText(this, R.string.yes), new DialogInterface.OnClickListener() {			
			@Override
			public void onClick(DialogInterface dialog, int id) {
				resetRound();	
			}
		});
		
		builder.setNegativeButton(Helper.getText(this, R.string.no), new DialogInterface.OnClickListener() {						
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();					
			}
		});
		
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Starts a new round for the whole team and re-sorts by the new initiative values.
	 */
	private void resetRound() {
		resetRound(npcTeam);
		refreshList();
	}
	
	/**
	 * Each NPC's initiative is its low-level skill plus the roll for its level: two level 2 NPCs
	 * with low skill 5 and 3 and a roll of 7 in initRoll[1] get 12 and 10.
	 */
	private void resetRound(ArrayList<SimpleNPC> npcList) {
		// one initiative roll shared by all NPCs of the same level
		int[] initRoll = new int[SimpleNPC.getLevels()];
		
		for (int i=initRoll.length-1; i>=0; i--)
			initRoll[i] = Dice.openRoll();
		
		for (SimpleNPC npc : npcList) {
			npc.resetRound();
			// Levels are used as 1-based indexes into initRoll, so a level must lie between 1 and
			// getLevels().
			npc.setCurrentIni(npc.getSkill(SimpleNPC.TraitLevel.Low) + initRoll[npc.getLevel()-1]);
		}
	}
	
	/**
	 * The sheet is expected to return the edited NPC under BUNDLE_SIMPLE_NPC with the same ID.
	 */
	private void showDetails(SimpleNPC npc) {
    	Bundle bundle = new Bundle();
    	bundle.putSerializable(NpcSheet.BUNDLE_SIMPLE_NPC, npc);                
        bundle.putInt(NpcSheet.BUNDLE_REQUEST_TYPE, NpcSheet.ACTIVITY_EDIT);
    	
        Intent i  = new Intent(this, NpcSheet.class);
    	i.putExtras(bundle);
    	startActivityForResult(i, NpcSheet.ACTIVITY_EDIT);
    }	
	
	private void refreshList() {
		SimpleNPCAdapter la = (SimpleNPCAdapter) lvMain.getAdapter();
		la.sort(new SimpleNPCInitComparator());
		// Sorting before notifying makes the list show the order kept in npcTeam.
		la.notifyDataSetChanged();
	}	
	
	private void showNoData() {
		((TextView)findViewById(R.id.cmNoOne)).setVisibility(View.VISIBLE);
		lvMain.setVisibility(View.GONE);
	}
	
	private void showData() {
		((TextView)findViewById(R.id.cmNoOne)).setVisibility(View.GONE);
		lvMain.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Returns an empty list when extras are null, when the array key is missing or is not an
	 * ArrayList, and skips items that are not SimpleNPC.
	 */
	private ArrayList<SimpleNPC> getSimpleNPCArrayFromExtras(Bundle extras) {
		ArrayList<SimpleNPC> retVal = new ArrayList<SimpleNPC>();
		
		if (extras != null) {
        	Serializable data = extras.getSerializable(PerformCombat.BUNDLE_SIMPLE_NPC_ARRAY);
        	
        	if (data instanceof ArrayList<?>) {
				for (Object item : (ArrayList<?>) data) {
        			if (item instanceof SimpleNPC) {					
        				SimpleNPC npc = (SimpleNPC) item;
        				// Pre-increment, so the first NPC gets ID 1; the numbering stays unique
        				// across repeated additions.
        				npc.setID(++lastNpcID);
        				retVal.add(npc);
        			}
        		}
        	}
        }
		
		return retVal;
	}
}
