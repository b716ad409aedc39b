package ohm.lok.combathelper;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.List;

/**
 * This class is meant to ease the displaying of item in a custom list. There are two inner classes (ViewCache, OnClickListener) which must be inherited.
 * The inner class ViewCache should define all the UI element you plan to work with + a method findAllViews which should find the ids of all the needed UI element.
 * The other inner class OnClickListener is there to help interpret the data and can be used to implement the custom action of you UI element.
 * Your UI element only need to use: viewCache.data as your item to be in the array
 *  
 *
 * @param <T> The object type of the items to be put in the array
 */
public abstract class ClickableArrayAdapter<T> extends ArrayAdapter<T> {
	public interface OnContentChangedListener{
		void onListViewContentChanged(final ListView listView);
	}
	
	private LayoutInflater mInflater;
	private int mViewId;
	
	protected OnContentChangedListener onContentChangedListener = null;
	public void setOnContentChangedListener(final OnContentChangedListener listener){
		onContentChangedListener = listener;
	}
	/**
	 * Does nothing when no listener has been set.
	 */
	protected void OnContentChanged(final ListView listView){
		if(onContentChangedListener!=null){
			onContentChangedListener.onListViewContentChanged(listView);
		}
	}
	/***
	 * Constructor
	 * 
	 * @param context The current context.
	 * @param viewResourceId The ID for a layout file containing a TextView to
	 *               use when instantiating views.    
	 * @param objects The objects to represent in the ListView.
	 */
	public ClickableArrayAdapter(final Context context, final int viewResourceId, final List<T> objects) {
		super(context, viewResourceId, objects);
		mInflater = LayoutInflater.from(context);
		mViewId = viewResourceId;
	}
	/**
	 * Implement methods to map the content of the view holder with the data
	 * It should be used as:
	 *     ViewCache yourCache = (ViewCache)viewHolder;
	 *     yourCache.field.setText(yourCache.data);
	 * @param viewHolder            
	 */
	protected abstract void bindData(final ViewCache viewHolder);
	
	/**
	 * Abstract Class used to associate a UI element to the data
	 * UI element must be defined in this class and assigned to the right UI element via findAllViews
	 * Easily converted to the right type with: <code>final ViewCache yourCache = (ViewCache)convertedView.getTag();</code>
	 *
	 */
	protected abstract class ViewCache{
		public Object data;
		View baseView;
		
		/**
		 * findAllViews runs inside this constructor, before a subclass's own field initializers
		 * run, so a field that has an initializer is reset after findAllViews has assigned it.
		 */
		public ViewCache(final View view){
			baseView = view;
			findAllViews(baseView);
		}
		
		/**
		 * Implement methods to map the objects of the ViewCache to the components of the layout, find the id of the UI elements.
		 * It should be used as:
		 *     yourCache.textField = (TextView) baseView.findViewById(R.id.textField);
		 * @param baseView            
		 */
		protected abstract void findAllViews(final View baseView);
	}
	/**
	 * Method implementing the ViewCache
	 * 
	 * @param convertView
	 * @return
	 */
	protected abstract ViewCache createCache(final View convertView);

	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewCache viewHolder;

		// Only a freshly inflated row gets a new cache; recycled rows reuse the one stored in
		// their tag.
		if (convertView == null) {
			convertView = mInflater.inflate(mViewId, null);
			viewHolder = createCache(convertView); 
			
			convertView.setTag(viewHolder);
		} else {
			// The cast holds only because every row this adapter hands out was tagged in the
			// branch above.
			viewHolder = (ViewCache) convertView.getTag();
		}
		// This must be set on every call: a recycled holder still carries the item from the row it
		// showed before.
		viewHolder.data = getItem(position);
		
		bindData(viewHolder);

		return convertView;
	}
	/**
	 * The listener keeps the holder, not the item, so a click reads whatever data the holder has
	 * at click time, which follows recycling.
	 */
	public abstract class OnClickListener implements android.view.View.OnClickListener{
		private ViewCache mViewCache;
		public OnClickListener(final ClickableArrayAdapter<T>.ViewCache viewCache){
			mViewCache = viewCache;
		}
		@Override
		public void onClick(View v) {
			onClick(v, mViewCache);
			
		}
		public abstract void onClick(final View v, final ViewCache viewCache);
	}
}
