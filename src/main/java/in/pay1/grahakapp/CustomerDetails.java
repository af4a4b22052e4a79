/*
 * Declares the Retrofit calls about the customer's account. Each is a form-encoded POST that sends
 * the session token as a header and parent_id as a field. createNewToken is what the screens call
 * after error code 1015 to exchange the expired token and mobile for a new token. The
 * child-account list comes back as raw JSON, while unlinking returns an UnlinkAccountsResponse.
 */
package in.pay1.grahakapp;

import com.google.gson.JsonElement;

import in.pay1.grahakapp.model.CustomerDetailsResponse;
import in.pay1.grahakapp.model.NewTokenResponse;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Header;
import retrofit2.http.POST;

/**
 * The customer's profile and credits, token renewal, and the accounts linked to a parent.
 */
public interface CustomerDetails {
    @FormUrlEncoded
    @POST("/api/customer-details")
    Call<CustomerDetailsResponse> getCustomerDetails(@Header("token") String token, @Field("parent_id") String parent_id);

    @FormUrlEncoded
    @POST("/api/create-token")
    Call<NewTokenResponse> createNewToken(@Header("token") String token, @Field("parent_id") String parent_id, @Field("mobile") String mobileno);

    @FormUrlEncoded
    @POST("/api/child-accounts")
    Call<JsonElement> getChildAccountList(@Header("token") String token, @Field("parent_id") String parent_id);

    @FormUrlEncoded
    @POST("/api/unlink-account")
    Call<UnlinkAccountsResponse> unlinkAccount(@Header("token") String token, @Field("parent_id") String parent_id, @Field("customer_id") String customer_id, @Field("mobile") String mobileno);
}
