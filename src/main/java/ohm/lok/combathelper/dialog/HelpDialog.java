/*
 * Displays one help entry: a title, an optional icon and an HTML body with clickable links. Images
 * in the body are resolved by getDrawable. The dialog cannot be cancelled, so it closes only
 * through OK, which reports true to the listener and dismisses.
 */
package ohm.lok.combathelper.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ohm.lok.combathelper.R;
import ohm.lok.combathelper.objects.HelpDescriptor;

public class HelpDialog extends AlertDialog implements DialogInterface.OnClickListener, Html.ImageGetter {
	Resources res, appRes;
	HelpDescriptor help;
	ReadyListener readyListener;
	
	public HelpDialog(Context context, HelpDescriptor help, ReadyListener readyListener) {
		super(context);
		// getDrawable resolves inline images through res.
		res = context.getResources();
		appRes = getContext().getApplicationContext().getResources();
		this.help = help;
		this.readyListener = readyListener;
	}
	
	protected void onCreate(Bundle savedInstanceState) {
		View mView = getLayoutInflater().inflate(R.layout.dlg_help, null);
		setView(mView);
		// Back presses and outside taps do nothing, so the listener is reached only through the
		// button.
		setCancelable(false);
		setTitle(help.getTitle(getContext()));
		setButton(DialogInterface.BUTTON_POSITIVE, getContext().getString(R.string.ok), this);
		
		super.onCreate(savedInstanceState);
		
		// Without an icon the image view is set to GONE, so it takes no space.
		if (help.gotIcon()) {
			((ImageView)findViewById(R.id.dhIcon)).setImageResource(help.getIconID());
		} else {
			((ImageView)findViewById(R.id.dhIcon)).setVisibility(View.GONE);
		}
		
		TextView body = ((TextView)findViewById(R.id.dhBody));
		// Passing this as the ImageGetter routes every img src through getDrawable; no tag handler
		// is given.
		body.setText(Html.fromHtml(help.getDescription(getContext()), this, null));
		// LinkMovementMethod makes the anchor spans respond to taps.
		body.setMovementMethod(LinkMovementMethod.getInstance());
	}

	public void onClick(DialogInterface dialog, int which) {
		if (readyListener != null)
			readyListener.ready(which == DialogInterface.BUTTON_POSITIVE ? true : false);
		dismiss();
	}

	/**
	 * Looks up the src name as a drawable in the app package, so src="sword" maps to the resource
	 * named sword. Fixed 24x24 bounds give every inline icon the same size whatever its intrinsic
	 * size.
	 */
	public Drawable getDrawable(String source) {
		int resID = res.getIdentifier(source, "drawable", getContext().getPackageName());
		Drawable retVal = res.getDrawable(resID);
		retVal.setBounds(0, 0, 24, 24);
		return retVal;
	}
	
	/**
	 * Interface definition for a listener to be invoked when ok is pressed.
	 */
	public static interface ReadyListener {
		/**
		 * Invoked when ok is pressed.
		 * @param accepted true if the dialog is closed by clicking ok.
		 */
		public void ready(boolean accepted);
	}

}
