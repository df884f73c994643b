package kd.pmgt.pmct.formplugin;

import java.math.BigDecimal;

/**
 * Settled quantity and amount of one contract listing: before the chosen period range (pre) and inside it (this).
 */
public class ListingSettleInfo {

    private Long pkValue;

    /**
     * All four figures start at zero, so the cumulative getters can add without null checks. A
     * setter given null makes those getters throw.
     */
    private BigDecimal preQty = BigDecimal.ZERO;

    private BigDecimal preAmount = BigDecimal.ZERO;

    private BigDecimal thisQty = BigDecimal.ZERO;

    private BigDecimal thisAmount = BigDecimal.ZERO;

    public Long getPkValue() {
        return this.pkValue;
    }

    public void setPkValue(Long pkValue) {
        this.pkValue = pkValue;
    }

    public BigDecimal getPreQty() {
        return this.preQty;
    }

    public void setPreQty(BigDecimal preQty) {
        this.preQty = preQty;
    }

    public BigDecimal getPreAmount() {
        return this.preAmount;
    }

    public void setPreAmount(BigDecimal preAmount) {
        this.preAmount = preAmount;
    }

    public BigDecimal getThisQty() {
        return this.thisQty;
    }

    public void setThisQty(BigDecimal thisQty) {
        this.thisQty = thisQty;
    }

    public BigDecimal getThisAmount() {
        return this.thisAmount;
    }

    public void setThisAmount(BigDecimal thisAmount) {
        this.thisAmount = thisAmount;
    }

    /**
     * Cumulative settled quantity: before the range plus inside it.
     */
    public BigDecimal getLstQty() {
        // This is recomputed on every call, so later setters show at once. Example: preQty 3 and
        // thisQty 2 give 5.
        return this.preQty.add(this.thisQty);
    }

    /**
     * Cumulative settled amount: before the range plus inside it.
     */
    public BigDecimal getLstAmount() {
        // Example: preAmount 100.00 and thisAmount 50.00 give 150.00.
        return this.preAmount.add(this.thisAmount);
    }
}
