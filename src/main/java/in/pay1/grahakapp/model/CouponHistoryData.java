/*
 * Holds one coupon history record read from JSON. Each field's SerializedName names the snake_case
 * key it maps to, so a Java field can be renamed safely as long as the annotation is kept. Apart
 * from toString, the class is plain getters and setters with no checks, and fields missing from
 * the JSON keep Java defaults: 0 for the numbers, null for the strings and data.
 */
package in.pay1.grahakapp.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class CouponHistoryData implements Serializable {

	@SerializedName("cch_id")
	private int cchId;

	@SerializedName("type")
	private String type;

	/**
	 * Typed as Object, so Gson fills it with whatever the JSON holds, such as a map, list, string
	 * or number, and callers must check its type before casting.
	 */
	@SerializedName("data")
	private Object data;

	/**
	 * The mobile number is a long rather than a string, so any leading zeros in the source would
	 * be lost.
	 */
	@SerializedName("mobile")
	private long mobile;

	@SerializedName("credits")
	private int credits;

	/**
	 * Dates and times stay as the server's strings, and no parsing or time zone is applied.
	 */
	@SerializedName("expiry_date")
	private String expiryDate;

	/**
	 * An int rather than a boolean, so the JSON sends a number here.
	 */
	@SerializedName("redeemed")
	private int redeemed;

	@SerializedName("redeem_time")
	private String redeemTime;

	@SerializedName("updated_at")
	private String updatedAt;

	public String getUpdatedAt() {
		return updatedAt;
	}

	public void setUpdatedAt(String updatedAt) {
		this.updatedAt = updatedAt;
	}

	@SerializedName("coupon_id")
	private int couponId;

	@SerializedName("coupon_name")
	private String couponName;

	public void setCchId(int cchId){
		this.cchId = cchId;
	}

	public int getCchId(){
		return cchId;
	}

	public void setType(String type){
		this.type = type;
	}

	public String getType(){
		return type;
	}

	public void setData(Object data){
		this.data = data;
	}

	public Object getData(){
		return data;
	}

	public void setMobile(long mobile){
		this.mobile = mobile;
	}

	public long getMobile(){
		return mobile;
	}

	public void setCredits(int credits){
		this.credits = credits;
	}

	public int getCredits(){
		return credits;
	}

	public void setExpiryDate(String expiryDate){
		this.expiryDate = expiryDate;
	}

	public String getExpiryDate(){
		return expiryDate;
	}

	public void setRedeemed(int redeemed){
		this.redeemed = redeemed;
	}

	public int getRedeemed(){
		return redeemed;
	}

	public void setRedeemTime(String redeemTime){
		this.redeemTime = redeemTime;
	}

	public String getRedeemTime(){
		return redeemTime;
	}

	public void setCouponId(int couponId){
		this.couponId = couponId;
	}

	public int getCouponId(){
		return couponId;
	}

	public void setCouponName(String couponName){
		this.couponName = couponName;
	}

	public String getCouponName(){
		return couponName;
	}

	/**
	 * Prints each field under its JSON key name, quoted, for logging.
	 */
	@Override
 	public String toString(){
		return 
			"CouponHistoryData{" + 
			"cch_id = '" + cchId + '\'' + 
			",type = '" + type + '\'' +
			",data = '" + data + '\'' +
			",mobile = '" + mobile + '\'' + 
			",credits = '" + credits + '\'' + 
			",expiry_date = '" + expiryDate + '\'' + 
			",redeemed = '" + redeemed + '\'' + 
			",redeem_time = '" + redeemTime + '\'' +
			",coupon_id = '" + couponId + '\'' + 
			",coupon_name = '" + couponName + '\'' + 
			"}";
		}
}
