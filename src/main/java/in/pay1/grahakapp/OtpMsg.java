/*
 * Retrofit API for OTP login. sendMsg posts the mobile number to request a code, and verifyOtp
 * posts the mobile number and code. Both requests are form-encoded.
 */
package in.pay1.grahakapp;

import in.pay1.grahakapp.model.SendOtpMsg;
import in.pay1.grahakapp.model.VerifyOtpMsg;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface OtpMsg {
    @FormUrlEncoded
    @POST("/api/request-login")
    Call<SendOtpMsg> sendMsg(@Field("mobile") String mobileno);

    @FormUrlEncoded
    @POST("/api/verify-otp")
    Call<VerifyOtpMsg> verifyOtp(@Field("mobile") String mobileno, @Field("otp") String otp );
}
