package in.pay1.grahakapp;

import in.pay1.grahakapp.model.CouponHistoryResponse;
import in.pay1.grahakapp.model.CreditHistoryResponse;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Header;
import retrofit2.http.POST;

/**
 * The customer's coupons with their credits and status, and the credit entries, in pages of limit
 * from offset.
 */
public interface CreditHistory {
    @FormUrlEncoded
    @POST("/api/coupon-history")
    Call<CreditHistoryResponse> getCreditHistory(@Header("token") String token, @Field("parent_id") String parent_id, @Field("limit") int limit, @Field("offset") int offset);

    @FormUrlEncoded
    @POST("/api/credit-history")
    Call<CouponHistoryResponse> getCreditEntries(@Header("token") String token, @Field("parent_id") String parent_id, @Field("limit") int limit, @Field("offset") int offset);
}
