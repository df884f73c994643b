/*
 * Builds the one data set shared by the status change form and list tests. seed() first resets
 * Store and then loads the JSON, so every test sees exactly these records, whatever an earlier
 * test saved or deleted.
 */
package kd.pmgt.pmct.formplugin;

import standin.Store;

/** Contracts, their statuses and budget records shared by the status change tests. */
final class ContStatusChangeTestData {

    private ContStatusChangeTestData() {
    }

    /**
     * The reset must come first, or records left by an earlier test would mix with these.
     */
    static void seed() {
        Store.reset();
        // The records cover each case the tests use. Contract 11 has budget 31, so closing it
        // shows budget rows. Contract 12 has audited bills 41 then 42 for unaudit order. Contract
        // 13 is unaudited. Contract 14, in status 5, has pending bill 43. The createtime values
        // set which change bill of contract 12 is newest.
        Store.seed("""
                {"bd_currency": [{"id": 1, "number": "CNY"}],
                 "pmct_contractstatus": [{"id": 1, "number": "01"}, {"id": 2, "number": "02"}, {"id": 3, "number": "03"},
                                         {"id": 4, "number": "04"}, {"id": 5, "number": "05"}],
                 "pmas_projectbudget": [{"id": 21, "number": "PB-01"}],
                 "pmct_outcontract": [
                   {"id": 11, "billno": "HT-1", "billstatus": "C", "currency": 1, "contractstatus": 4},
                   {"id": 12, "billno": "HT-2", "billstatus": "C", "currency": 1, "contractstatus": 4},
                   {"id": 13, "billno": "HT-3", "billstatus": "A", "currency": 1, "contractstatus": 1},
                   {"id": 14, "billno": "HT-4", "billstatus": "C", "currency": 1, "contractstatus": 5}],
                 "pmbs_contractbudget": [{"id": 31, "contract": 11, "budgetitem": 21, "contractauditamtex": 1000,
                   "settleauditamtex": 400, "payapplyauditamtex": 300, "actualauditamtex": 200, "occupyamtex": 900}],
                 "pmct_statuschange": [
                   {"id": 41, "billno": "SC-1", "billstatus": "C", "contract": 12, "oldstatus": 4, "newstatus": 5,
                    "createtime": "2026-01-01 10:00:00"},
                   {"id": 42, "billno": "SC-2", "billstatus": "C", "contract": 12, "oldstatus": 5, "newstatus": 4,
                    "createtime": "2026-02-01 10:00:00"},
                   {"id": 43, "billno": "SC-3", "billstatus": "A", "contract": 14, "oldstatus": 4, "newstatus": 5,
                    "createtime": "2026-03-01 10:00:00"}]}""");
    }
}
