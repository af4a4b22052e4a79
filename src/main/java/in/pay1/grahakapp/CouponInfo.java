/*
 * Declares the Retrofit calls for a single coupon. Each is a form-encoded POST that sends the
 * session token as a header and the customer's parent_id and store_id as fields. Details and
 * collect both answer with a CouponResponse. Redeeming also sends the scanned qr_code and answers
 * with a RedeemCouponResponse.
 */
package in.pay1.grahakapp;

import in.pay1.grahakapp.model.CouponResponse;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Header;
import retrofit2.http.POST;

/**
 * One coupon: its details, collecting it, and redeeming it with the code scanned at the store.
 */
public interface CouponInfo {
    @FormUrlEncoded
    @POST("/api/coupon-details")
    Call<CouponResponse> getCouponDetails(@Header("token") String token, @Field("coupon_id") String coupon_id, @Field("parent_id") String parent_id, @Field("store_id") String store_id);

    @FormUrlEncoded
    @POST("/api/collect-coupon")
    Call<CouponResponse> collectCoupon(@Header("token") String token, @Field("coupon_id") String coupon_id, @Field("parent_id") String parent_id, @Field("store_id") String store_id);

    /**
     * Here the ids are ints, while the two calls above take them as Strings.
     */
    @FormUrlEncoded
    @POST("/api/redeem-coupon")
    Call<RedeemCouponResponse> sendQRCodeDetails(@Header("token") String token, @Field("coupon_id") int coupon_id, @Field("parent_id") int parent_id, @Field("qr_code") String qr_code, @Field("store_id") int store_id);
}
