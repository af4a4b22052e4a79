/*
 * Callback for a click on a view, with the item position.
 */
package in.pay1.grahakapp;

import android.view.View;

public interface ItemClickListener {
    void onClick(View view, int position);
}
