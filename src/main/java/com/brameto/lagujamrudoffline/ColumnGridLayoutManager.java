package com.brameto.lagujamrudoffline;

import java.lang.ref.WeakReference;

/**
 * An grid layout manager that calculates grid columns depending on given screen width
 * 
 * To use this layout you just need to set the recommended number of 
 * columns to set, however the actual number used in calculation is 
 * calculated using the various helper methods, see more details in 
 * {@link #calculateSpanCount(int)} 
 * 
 */
public class ColumnGridLayoutManager extends android.support.v7.widget.GridLayoutManager
{
	/**
	 * The instance of the RecyclerView
	 */
	protected WeakReference<android.support.v7.widget.RecyclerView> recyclerRef = new WeakReference<>(null);
	/**
	 * The given span count
	 */
	protected int spanCount;
	
	/**
	 * OnGlobalLayoutListener implementation to implement layout on start
	 */
	protected final class GlobalLayoutListener implements android.view.ViewTreeObserver.OnGlobalLayoutListener
	{
		private android.support.v7.widget.RecyclerView recyclerView;
	
		/**
		 * @param recyclerView the actual RecyclerView view that uses this layout manager
		 */
	    public GlobalLayoutListener(android.support.v7.widget.RecyclerView recyclerView)
	    {
	    	this.recyclerView = recyclerView;
	    }
	    
		@Override
		public final void onGlobalLayout() 
		{
	        // removeOnGlobalLayoutListener exists only from API 16. Older versions need the
	        // deprecated name.
	        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) 
	        {
	            // The listener removes itself first, so it runs once per registration.
	            this.recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
	        } 
	        else 
	        {
	            this.recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
	        }

	        // If the width is still 0, calculateSpanCount registers a fresh listener for the next
	        // layout pass. The computed count bypasses setSpanCount, so spanCount keeps the
	        // recommended number.
	        ColumnGridLayoutManager.super.setSpanCount(calculateSpanCount(ColumnGridLayoutManager.this.spanCount));
		}   
	}
	
	/**
	 * Construct a new ColumnGridLayoutManager
	 * @param context The context that will be used for instantiation
	 * @param recommendedColumns The number of the recommended columns to be set
	 */
	public ColumnGridLayoutManager(android.content.Context context, int recommendedColumns)
	{
		// spanCount has no initializer, so a value stored by setSpanCount during superclass
		// construction is not overwritten.
		super(context, recommendedColumns);
	}
	
	/**
	 * Method to calculate actual span count using the provided recommended column number
	 * @param columns The recommended amount of columns
	 * @return actual span count
	 */
	protected final int calculateSpanCount(int columns)
	{
		android.support.v7.widget.RecyclerView recyclerView = this.recyclerRef.get();
		// When detached, the recommended count is returned unchanged.
		if (recyclerView == null)
			return columns;
		
		// A width of 0 means the view is not laid out yet. The count is computed again after the
		// next global layout.
		if (recyclerView.getWidth() == 0)
		{
			android.view.ViewTreeObserver viewTreeObserver = recyclerView.getViewTreeObserver();
			viewTreeObserver.addOnGlobalLayoutListener(new GlobalLayoutListener(recyclerView));
			return columns;
		}
		
        final android.content.Context context = recyclerView.getContext();

        // Only large screens adjust the count; others keep the recommended number.
        if (!ScreenUtils.isLargeScreen(context))
        {
        	return columns;
        }
        
    	final int MAX_COL_DEV = 9;
        
        int screenWidth  = recyclerView.getWidth();
        // columns must be above 0, or this divides by zero.
        int idealWidth   = ScreenUtils.getScreenWidth(context) / columns;
        int finalColumns = columns;
        int minDeviation = Integer.MAX_VALUE;
        int prevDeviation = Integer.MAX_VALUE;
        
        // Try up to MAX_COL_DEV column counts, starting at the recommended one,
        // and keep the one whose column width is closest to the ideal width
        for (int offset = 0; offset < MAX_COL_DEV; ++offset)
        {
            // Only counts from columns to columns+8 are tried, never fewer than recommended.
            // Integer division throughout.
            int candidate = columns + offset;
            // Example: screen width 1200 and columns 3 give an ideal width of 400. For a view
            // width of 2000, candidates 3, 4, 5 and 6 give diffs 266, 100, 0 and 67, so the result
            // is 5.
            int columnDiff = Math.abs(screenWidth / candidate - idealWidth);
            if (columnDiff < minDeviation)
            {
                finalColumns = candidate;
                minDeviation = columnDiff;
            }
            else if (columnDiff > prevDeviation)
                return finalColumns; 
            prevDeviation = columnDiff;
        }
        
        return finalColumns;
	}
	
	@Override
	public void onAttachedToWindow(android.support.v7.widget.RecyclerView view) 
	{
		super.onAttachedToWindow(view);
		// A weak reference, so the manager does not keep the view alive. Cleared on detach.
		this.recyclerRef = new WeakReference<>(view);
		super.setSpanCount(calculateSpanCount(this.spanCount));
	}
	
	@Override
	public void onDetachedFromWindow(android.support.v7.widget.RecyclerView view, android.support.v7.widget.RecyclerView.Recycler recycler) 
	{
		super.onDetachedFromWindow(view, recycler);
		this.recyclerRef = new WeakReference<>(null);
	}
	
	@Override
	public void setSpanCount(int count) 
	{
		super.setSpanCount(count);
		this.spanCount = count;
	}
}
