/*
 * Text of one offer: what the coupon gives, its terms and its highlights, each as a plain string
 * with no formatting applied.
 */
package in.pay1.grahakapp.model;

public class OfferData {

    private String coupon_offer;
    private String deal_terms;
    private String deal_highlights;

    public String getCoupon_offer() {
        return coupon_offer;
    }

    public String getDeal_terms() {
        return deal_terms;
    }

    public String getDeal_highlights() {
        return deal_highlights;
    }

    public void setCoupon_offer(String coupon_offer) {
        this.coupon_offer = coupon_offer;
    }

    public void setDeal_terms(String deal_terms) {
        this.deal_terms = deal_terms;
    }

    public void setDeal_highlights(String deal_highlights) {
        this.deal_highlights = deal_highlights;
    }
}
