// Stand-in for kankan.wheel.widget.adapters.WheelViewAdapter (android-wheel library).
package kankan.wheel.widget.adapters;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

/**
 * The library's interface also declares getEmptyItem.
 */
public interface WheelViewAdapter {
    int getItemsCount();

    /**
     * The view showing the item at index, reusing cachedView when it is not null.
     */
    View getItem(int index, View cachedView, ViewGroup parent);

    void registerDataSetObserver(DataSetObserver observer);

    void unregisterDataSetObserver(DataSetObserver observer);
}
