/*
 * Exercises the incoming contract edit form: defaults on a new bill, risk item loading and
 * deletion, and the kanban and sign forms gated on contract state. It also covers amounts derived
 * from the tax rate and the exchange rate, the project deciding the accounting org and the
 * reference contract, and the multi-part settlement scope rows. The remaining tests cover the
 * party person picker and the F7 lists that leave out values already chosen. Keys expected at
 * index 1 follow the type prompt _5 that a new contract records on opening.
 */
package kd.pmgt.pmct.formplugin;

import static kd.pmgt.pmct.formplugin.Checks.assertAmount;
import static kd.pmgt.pmct.formplugin.Checks.id;
import static kd.pmgt.pmct.formplugin.Checks.keys;
import static kd.pmgt.pmct.formplugin.Checks.lastChild;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import standin.Ui;

class ContractTplEditPluginTest {

    @BeforeEach
    void seed() {
        Seeds.load("contractforms");
    }

    @Test
    void newContractTakesTheOrgsTaxChangeStandardAndAsksForAType() {
        Ui bill = Ui.openNew("pmct_incontract");
        // A new contract takes change standard "1". Its risk panel is hidden, taxrate is required,
        // signdate is not, and it prompts for a type under key _5.
        assertEquals("1", bill.value("changestandard"));
        assertFalse(bill.view().isVisible("risk_panel"));
        assertEquals(Boolean.TRUE, bill.view().getMustInputStates().get("taxrate"));
        assertEquals(Boolean.FALSE, bill.view().getMustInputStates().get("signdate"));
        assertEquals(List.of("ContractTplEditPlugin_5"), keys(bill));

        bill.set("auditassign", true).set("ismultirate", true);
        // With auditassign and ismultirate both set, signdate becomes required.
        assertEquals(Boolean.TRUE, bill.view().getMustInputStates().get("signdate"));
    }

    @Test
    void riskItemsAreLoadedAndDeletedAfterConfirming() {
        Ui bill = Ui.open("pmct_incontract", 12L);
        // Contract 12 has risk items, so the panel shows. Deleting them needs a yes to
        // confirmation _6, then hides the panel and shows the riskitem field instead.
        assertTrue(bill.view().isVisible("risk_panel"));
        bill.op("deleteriskentrycomp");
        assertEquals("ContractTplEditPlugin_6", bill.confirm().key());
        bill.yes();
        assertEquals(0, bill.model().getEntryRowCount("riskentry"));
        assertFalse(bill.view().isVisible("risk_panel"));
        assertTrue(bill.view().isVisible("riskitem"));

        // loadriskitem reverses that: the panel and its delete button show and riskitem hides.
        bill.op("loadriskitem");
        assertTrue(bill.view().isVisible("risk_panel"));
        assertTrue(bill.view().isVisible("delcomp2"));
        assertFalse(bill.view().isVisible("riskitem"));
    }

    @Test
    void kanbanOpensOnlyForAnAuditedContract() {
        Ui draft = Ui.open("pmct_incontract", 12L);
        // Contract 12 cannot open the kanban and gets notice _1.
        assertFalse(draft.op("showdataview").isSuccess());
        assertEquals("ContractTplEditPlugin_1", draft.notices().get(0).key());

        Ui running = Ui.open("pmct_incontract", 11L);
        running.op("showdataview");
        FormView kanban = lastChild(running);
        assertEquals("pmct_contractkanban", kanban.getEntityId());
        // Contract 11 opens the kanban in a main tab with contractId as a Long 11 and direction
        // "in". The list form passes the id as a string instead.
        assertEquals(11L, kanban.getFormShowParameter().getCustomParams().get("contractId"));
        assertEquals("in", kanban.getFormShowParameter().getCustomParams().get("payDirection"));
        assertEquals(ShowType.MainNewTabPage, kanban.getFormShowParameter().getOpenStyle().getShowType());
    }

    @Test
    void amountsFollowTheTaxRateAndTheExchangeRate() {
        // Rate 91 is the 13% rate: 1130 / 1.13 gives 1000 before tax and 130 tax.
        Ui bill = Ui.openNew("pmct_incontract").set("taxrate", 91L).set("originaloftaxamount", 1130);
        assertAmount("1000", bill.value("originalamount"));
        assertAmount("130", bill.value("taxamount"));

        // Rate 92 divides the kept 1130 by 1.09, giving 1036.6972477064. Typing 200 before tax
        // then gives 218 with tax and 18 tax.
        bill.set("taxrate", 92L);
        assertAmount("1036.6972477064", bill.value("originalamount"));
        bill.set("originalamount", 200);
        assertAmount("218", bill.value("originaloftaxamount"));
        assertAmount("18", bill.value("taxamount"));

        // Exchange rate 7 scales the current amounts: 218 × 7 = 1526 signed, 200 × 7 = 1400 and 18
        // × 7 = 126 in the standard currency.
        bill.set("ismulticurrency", true).set("exchangerate", 7);
        assertAmount("1526", bill.value("signamount"));
        assertAmount("1400", bill.value("stdoriginalamount"));
        assertAmount("126", bill.value("stdtaxamount"));
    }

    @Test
    void projectGivesTheAccountingOrgAndDropsAReferenceToAnotherProject() {
        // Project 52 gives accounting org 1 and project 51 gives org 2. Reference contract 11
        // survives the move to 51, its own project, but is dropped on project 53.
        Ui bill = Ui.openNew("pmct_incontract").set("project", 52L);
        assertEquals(1L, id(bill.value("fiaccountorg")));
        bill.set("refcontract", 11L).set("project", 51L);
        assertEquals(2L, id(bill.value("fiaccountorg")));
        assertEquals(11L, id(bill.value("refcontract")));

        bill.set("project", 53L);
        assertNull(bill.value("refcontract"));
    }

    @Test
    void multiPartSettlementSeedsTheScopeAndRefusesAFinanciallyClosedProject() {
        // Turning multi-part settlement on seeds an org scope row with org 3.
        Ui bill = Ui.openNew("pmct_incontract").set("multipartsettlement", true);
        assertEquals(3L, id(bill.value("multisettleorg", 0)));
        // With separate pay and project 51 set, turning it on again leaves the org scope empty and
        // seeds a project scope row with 51.
        bill.set("multipartsettlement", false).set("multipaytype", "separatepay").set("project", 51L).set("multipartsettlement", true);
        assertEquals(0, bill.model().getEntryRowCount("contorgscope"));
        assertEquals(51L, id(bill.value("multisettlepro", 0)));

        // Changing that row to project 52 is refused under key _2 and the row keeps 51.
        bill.set("multisettlepro", 0, 52L);
        assertEquals("ContractTplEditPlugin_2", keys(bill).get(1));
        assertEquals(51L, id(bill.value("multisettlepro", 0)));

        // Turning it off clears the project scope and puts the pay type back to unifiedpay.
        bill.set("multipartsettlement", false);
        assertEquals(0, bill.model().getEntryRowCount("contproscope"));
        assertEquals("unifiedpay", bill.value("multipaytype"));
    }

    @Test
    void partyPersonIsPickedFromTheUsersInTheProjectsOrgs() {
        // Clicking partbperson opens a single-select bos_user list with F7 style 3 that offers
        // only users 1 and 5.
        Ui bill = Ui.openNew("pmct_incontract").set("project", 51L).click("partbperson");
        ListShowParameter users = (ListShowParameter) lastChild(bill).getFormShowParameter();
        assertEquals("bos_user", users.getBillFormId());
        assertFalse(users.isMultiSelect());
        assertEquals(3, users.getF7Style());
        assertEquals(List.of(1L, 5L), Ui.of(lastChild(bill)).rowPks());

        // Picking user 5 copies the user's name and phone into the text fields partbperson and
        // partbphone.
        bill.select(5L);
        assertEquals("Li", bill.value("partbperson"));
        assertEquals("13800000001", bill.value("partbphone"));
    }

    @Test
    void signingOpensTheSignFormOnlyForAnApprovedContract() {
        // Approved contract 14 opens pmct_contsign as a new modal bill carrying contractId 14.
        // Closing it with signed=true raises notice _8, and dosigninfo then raises _10.
        Ui approved = Ui.open("pmct_incontract", 14L);
        approved.op("dosign");
        FormShowParameter sign = lastChild(approved).getFormShowParameter();
        assertEquals("pmct_contsign", sign.getFormId());
        assertEquals(OperationStatus.ADDNEW, sign.getStatus());
        assertEquals(ShowType.Modal, sign.getOpenStyle().getShowType());
        assertEquals(14L, sign.getCustomParams().get("contractId"));
        approved.close(Map.of("signed", true));
        assertEquals("ContractTplEditPlugin_8", approved.notices().get(0).key());

        approved.op("dosigninfo");
        assertEquals("ContractTplEditPlugin_10", approved.notices().get(1).key());

        // Contract 11 refuses dosign with _9, and dosigninfo opens its existing sign record 601
        // read-only.
        Ui running = Ui.open("pmct_incontract", 11L);
        running.op("dosign");
        assertEquals(List.of("ContractTplEditPlugin_9"), keys(running));
        running.op("dosigninfo");
        BillShowParameter info = (BillShowParameter) lastChild(running).getFormShowParameter();
        assertEquals("601", info.getPkId());
        assertEquals(OperationStatus.VIEW, info.getStatus());
    }

    @Test
    void pickListsLeaveOutChosenProjectsUnpermittedOrgsAndChosenParties() {
        Ui bill = Ui.openNew("pmct_incontract").set("project", 51L).set("multipartsettlement", true);
        // Project 51 already fills scope row 0, so the project F7 offers nothing until that row is
        // cleared.
        assertEquals(List.of(), bill.f7("multisettlepro", 0).rowPks());
        bill.set("multisettlepro", 0, null);
        assertEquals(List.of(51L), bill.f7("multisettlepro", 0).rowPks());

        // The accounting org F7 offers orgs 1 and 2 and filters on click.
        Ui orgs = bill.f7("fiaccountorg");
        assertEquals(List.of(1L, 2L), orgs.rowPks());
        assertTrue(((ListShowParameter) orgs.view().getFormShowParameter()).isF7ClickByFilter());

        // With parties 85 and 86 chosen, only 87 is left to offer. Without an org the F7 does not
        // open, and the last notice is _7.
        bill.set("otherpart", List.of(85L, 86L));
        assertEquals(List.of(87L), bill.f7("otherpart").rowPks());
        bill.set("org", null);
        assertNull(bill.f7("otherpart"));
        assertEquals("ContractTplEditPlugin_7", bill.notices().get(bill.notices().size() - 1).key());
    }
}
