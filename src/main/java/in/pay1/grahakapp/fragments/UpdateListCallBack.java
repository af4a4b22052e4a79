/*
 * Two no-argument callbacks, both implemented by FragmentNewCoupons.
 */
package in.pay1.grahakapp.fragments;

public interface UpdateListCallBack {
    void updateProfile();
    void updateListAfterRedemption();
}
