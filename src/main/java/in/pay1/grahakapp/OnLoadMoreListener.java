/*
 * A single callback asking for more items, used for paging.
 */
package in.pay1.grahakapp;

public interface OnLoadMoreListener {
    void onLoadMore();
}
