package in.pay1.grahakapp;

import in.pay1.grahakapp.model.CouponListResponse;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Header;
import retrofit2.http.POST;

/**
 * Coupon lists in pages of limit from offset: active coupons of a city within distance km of a
 * point (all of them without a point), and the customer's collected coupons.
 */
public interface CouponListing {
    @FormUrlEncoded
    @POST("/api/list-coupons")
    Call<CouponListResponse> listCouponsNew(@Header("token") String token, @Field("parent_id") String parent_id, @Field("latitude") float lat, @Field("longitude") float lon, @Field("limit") int limit, @Field("offset") int offset, @Field("distance") int distance, @Field("city") String city);

    @FormUrlEncoded
    @POST("/api/list-coupons")
    Call<CouponListResponse> listCoupons5(@Header("token") String token, @Field("parent_id") String parent_id, @Field("limit") int limit, @Field("offset") int offset);

    @FormUrlEncoded
    @POST("/api/collected-coupons")
    Call<CouponListResponse> listCollectedCoupons(@Header("token") String token, @Field("parent_id") String parent_id, @Field("collected") int collected, @Field("offset") int offset, @Field("limit") int limit, @Field("city") String city, @Field("latitude") float lat, @Field("longitude") float lon);
}
