/*
 * Checks the static guards of ApplyConvertHelper against a seeded Store of payment applies and
 * bank changes. One guard reports whether an apply has a bank change still at status "A". The
 * other two report when a bank change may not be pushed from an apply, or may not be listed for
 * it; these depend on the apply's status, its billpayoff flag and any pending change.
 */
package kd.pmgt.pmct.formplugin.convert;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Store;

class ApplyConvertHelperTest {

    @BeforeEach
    void seed() {
        Store.reset();
        Store.seed("""
                {"pmct_paymentapply": [{"id": 1, "billstatus": "C"}, {"id": 2, "billstatus": "C"},
                                       {"id": 3, "billstatus": "B"}, {"id": 4, "billstatus": "C", "billpayoff": true}],
                 "pmct_bankchange": [{"id": 11, "paymentapply": 2, "billstatus": "A"},
                                     {"id": 12, "paymentapply": 1, "billstatus": "C"}]}""");
    }

    @Test
    void pendingBankChangeIsFound() {
        // Apply 2 has bank change 11 at "A", so it counts as pending. Apply 1's only change, 12,
        // is at "C", so it does not.
        assertTrue(ApplyConvertHelper.validateIsBankBOTP(2L));
        assertFalse(ApplyConvertHelper.validateIsBankBOTP(1L));
    }

    @Test
    void bankChangeIsPushedOnlyFromAnAuditedUnpaidApplyWithoutPendingChange() {
        // Only apply 1 may push. Apply 2 has a pending change, apply 3 is at "B", apply 4 has
        // billpayoff set, and a null id is refused outright.
        assertFalse(ApplyConvertHelper.validateCanNotBankChangePush(1L));
        assertTrue(ApplyConvertHelper.validateCanNotBankChangePush(2L));
        assertTrue(ApplyConvertHelper.validateCanNotBankChangePush(3L));
        assertTrue(ApplyConvertHelper.validateCanNotBankChangePush(4L));
        assertTrue(ApplyConvertHelper.validateCanNotBankChangePush(null));
    }

    @Test
    void bankChangeListNeedsAnAuditedApply() {
        // Listing ignores payoff: apply 4 passes even with billpayoff set. Apply 3 at "B" and a
        // null id are refused.
        assertFalse(ApplyConvertHelper.validateCanNotBankChangeList(4L));
        assertTrue(ApplyConvertHelper.validateCanNotBankChangeList(3L));
        assertTrue(ApplyConvertHelper.validateCanNotBankChangeList(null));
    }
}
