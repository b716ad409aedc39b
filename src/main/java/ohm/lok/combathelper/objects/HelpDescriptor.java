/*
 * Keeps a fixed table of help entries that a static initializer builds once; callers fetch an
 * entry by its code through getHelp. Each entry reads its title, description and optional icon
 * from resources on first request and caches them, so every getter needs a Context. The about
 * entry's description is a format string filled with the app name, the installed version name and
 * the author. Whether a help has been shown is kept as an int per entry in private shared
 * preferences, keyed by the entry's label.
 */
package ohm.lok.combathelper.objects;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import ohm.lok.combathelper.R;

public class HelpDescriptor {
    static public final int HELP_ABOUT = 0;

    protected static final int TOTAL_HELPS = 2;

    protected static final String KEY_HELP = "KEY_HELP";

    private static HelpDescriptor[] helps;

    static {
 	initData();
    }

    private static void initData() {
	helps = new HelpDescriptor[TOTAL_HELPS];
	helps[0] = new HelpDescriptor(HELP_ABOUT, R.string.hlp_about_title, R.string.hlp_about_body, R.drawable.ic_launcher);
    }

    int shown;
    int code;
    String label;
    Drawable icon;
    int iconID;
    int titleID;
    String title;
    int descriptionID;
    String description;
    boolean gotIcon;

    static public HelpDescriptor getHelp(int code) {
	return helps[code];
    }

    protected HelpDescriptor(int newCode, int newTitleID, int newDescriptionID) {
	code = newCode;
	// The label is also the preferences key; for example, code 0 gives "HELP00".
	label = String.format("HELP%02d", code);
	titleID = newTitleID;
	descriptionID = newDescriptionID;
	title = null;
	description = null;
	gotIcon = false;
    }

    protected HelpDescriptor(int newCode, int newTitleID, int newDescriptionID, int newIconID) {
	code = newCode;
	label = String.format("HELP%02d", code);
	titleID = newTitleID;
	descriptionID = newDescriptionID;
	iconID = newIconID;
	title = null;
	description = null;
	icon = null;
	// Only this constructor sets gotIcon, so entries built with the other one never load a
	// drawable.
	gotIcon = true;
    }

    public int getCode() {
	return code;
    }

    public String getLabel() {
	return label;
    }

    public Drawable getIcon(Context context) {
	// Entries without an icon skip the load and return null; otherwise the drawable is fetched
	// once and reused.
	if (gotIcon && icon == null) {
	    icon = context.getResources().getDrawable(iconID);
	}
	return icon;
    }

    public String getTitle(Context context) {
	if (title == null) {
	    title = (String) context.getResources().getText(titleID);
	}
	return title;
    }

    public String getDescription(Context context) {
	if (description == null) {
	    if (code == HELP_ABOUT) {
		// This is the fallback shown if the package lookup fails.
		String version = "1.0.0";
		try {
		    PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		    version = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		// The format string receives three arguments in this order: app name, version, author.
		description = String.format((String) context.getResources().getText(descriptionID), context.getResources().getText(R.string.app_name), version, context.getResources().getText(R.string.app_author));
	    } else {
		description = (String) context.getResources().getText(descriptionID);
	    }
	}
	return description;
    }

    public boolean gotIcon() {
	return gotIcon;
    }

    public int getIconID() {
	return iconID;
    }

    public int getShown(Context context) {
	SharedPreferences preferences = context.getSharedPreferences(KEY_HELP, Context.MODE_PRIVATE);
	try {
	    // Returns 0 when this entry has never been stored.
	    shown = preferences.getInt(getLabel(), 0);
	} catch (ClassCastException e) {
	    // The value may be stored as a boolean; convert it and store it as an int
	    shown = preferences.getBoolean(getLabel(), false) ? 1 : 0;
	    setShown(context, shown);
	}
	return shown;
    }

    public void setShown(Context context, int newShown) {
	SharedPreferences preferences = context.getSharedPreferences(KEY_HELP, Context.MODE_PRIVATE);
	SharedPreferences.Editor editor = preferences.edit();
	editor.putInt(getLabel(), newShown);
	// commit writes synchronously before the cached field is updated.
	editor.commit();
	shown = newShown;
    }
}
