package in.pay1.grahakapp.model;

/**
 * Envelope of a page of the customer's coupons with their credits and status: the same shape as
 * a coupon list.
 */
public class CreditHistoryResponse extends CouponListResponse {
}
