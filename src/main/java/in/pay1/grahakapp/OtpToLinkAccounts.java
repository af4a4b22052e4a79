/*
 * Retrofit API for adding a new mobile number to an account with an OTP. Both calls send the token
 * as a header and parent_id, mobile and the names as form fields. sendOtp requests the code, and
 * verifyOtpMsg submits the same fields plus the otp.
 */
package in.pay1.grahakapp;

import in.pay1.grahakapp.model.SendOtpMsg;
import in.pay1.grahakapp.model.VerifyOtpMsg;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Header;
import retrofit2.http.POST;

public interface OtpToLinkAccounts {
    @FormUrlEncoded
    @POST("/api/otp-to-new-mobile")
    Call<SendOtpMsg> sendOtp(@Header("token") String token, @Field("parent_id") String parent_id, @Field("mobile") String mobileno, @Field("first_name") String first_name, @Field("last_name") String last_name );

    @FormUrlEncoded
    @POST("/api/verify-new-mobile")
    Call<VerifyOtpMsg> verifyOtpMsg(@Header("token") String token, @Field("parent_id") String parent_id, @Field("mobile") String mobileno, @Field("first_name") String first_name, @Field("last_name") String last_name, @Field("otp") String otp );
}
