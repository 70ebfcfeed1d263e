/*
 * Shows the driver's organization details as a read-only list of title/value rows. onCreate looks
 * up the 23 row views into an OrganizaionViewHolder, gives each row its title from string
 * resources, then calls updateData. updateData reads the organization from the profile use case
 * held by GApp and writes one value per row. Titles are fixed once per creation, while values can
 * be rewritten by calling updateData again. The holder is the state both methods share, so
 * updateData works only after onCreate has filled it.
 */
package pro.bratedor.gruzer.activities.profile.org_info;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import pro.bratedor.gruzer.R;
import pro.bratedor.gruzer.activities.base.ToolBarActivity;
import pro.bratedor.gruzer.app.GApp;
import pro.bratedor.gruzer.entities.DriverProfile;
import pro.bratedor.gruzer.usecases.exception.UCException;

import ru.ixtalia.tools.calendar.CalendarHelper;
import ru.ixtalia.uitools.error.ErrorHelper;

public class OrganizationInfoActivity extends ToolBarActivity{


    /**
     * Filled in onCreate and read by updateData; it is null until onCreate runs, so updateData
     * must not be called earlier.
     */
    private OrganizaionViewHolder organizaionViewHolder;

    /**
     * Opens this screen with an explicit intent that carries no extras; everything shown is read
     * from the profile use case, not from the intent.
     */
    public static void startActivity(Context src){
        Intent i = new Intent(src, OrganizationInfoActivity.class);
        src.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The row lookups below come after super.onCreate, so the layout named by getLayoutId must
        // already be in place by then; otherwise every findViewById returns null and the setTitle
        // calls below fail.
        super.onCreate(savedInstanceState);
        organizaionViewHolder = new OrganizaionViewHolder();

        // Each lookup is cast to OrganizationInfoItemView, so every one of these ids in the layout
        // must be that view type, or the cast throws.
        organizaionViewHolder.itemName = (OrganizationInfoItemView) findViewById(R.id.item_name);
        organizaionViewHolder.itemInn = (OrganizationInfoItemView) findViewById(R.id.item_inn);
        organizaionViewHolder.itemPhone = (OrganizationInfoItemView) findViewById(R.id.item_phone);
        organizaionViewHolder.itemCpPhone = (OrganizationInfoItemView) findViewById(R.id.item_cp_phone);
        organizaionViewHolder.itemKs = (OrganizationInfoItemView) findViewById(R.id.item_ks);
        organizaionViewHolder.itemCpMail = (OrganizationInfoItemView) findViewById(R.id.item_cp_mail);
        organizaionViewHolder.itemOgrn = (OrganizationInfoItemView) findViewById(R.id.item_ogrn);
        organizaionViewHolder.itemAddr = (OrganizationInfoItemView) findViewById(R.id.item_addr);
        organizaionViewHolder.itemOkato = (OrganizationInfoItemView) findViewById(R.id.item_okato);
        organizaionViewHolder.itemType = (OrganizationInfoItemView) findViewById(R.id.item_type);
        organizaionViewHolder.itemOkved = (OrganizationInfoItemView) findViewById(R.id.item_okved);
        organizaionViewHolder.itemOkpo = (OrganizationInfoItemView) findViewById(R.id.item_okpo);
        organizaionViewHolder.itemKpp = (OrganizationInfoItemView) findViewById(R.id.item_kpp);
        organizaionViewHolder.itemCpFio = (OrganizationInfoItemView) findViewById(R.id.item_cp_fio);
        organizaionViewHolder.itemLegalAddress = (OrganizationInfoItemView) findViewById(R.id.item_legal_address);
        organizaionViewHolder.itemBik = (OrganizationInfoItemView) findViewById(R.id.item_bik);
        organizaionViewHolder.itemRs = (OrganizationInfoItemView) findViewById(R.id.item_rs);
        organizaionViewHolder.itemBank = (OrganizationInfoItemView) findViewById(R.id.item_bank);
        organizaionViewHolder.itemFoundation = (OrganizationInfoItemView) findViewById(R.id.item_foundation);
        organizaionViewHolder.itemActualAddress = (OrganizationInfoItemView) findViewById(R.id.item_actual_address);
        organizaionViewHolder.itemContractNum = (OrganizationInfoItemView) findViewById(R.id.item_contract_num);
        organizaionViewHolder.itemGenDir = (OrganizationInfoItemView) findViewById(R.id.item_gen_dir);
        organizaionViewHolder.itemContractAt = (OrganizationInfoItemView) findViewById(R.id.item_contract_at);


        // Titles come only from string resources and are set once here; updateData touches only
        // the value line of each row, so a refresh never changes them.
        organizaionViewHolder.itemName.setTitle(getString(R.string.orginfo_name_title));
        organizaionViewHolder.itemInn.setTitle(getString(R.string.orginfo_inn_title));
        organizaionViewHolder.itemPhone.setTitle(getString(R.string.orginfo_phone_title));
        organizaionViewHolder.itemCpPhone.setTitle(getString(R.string.orginfo_cp_phone_title));
        organizaionViewHolder.itemKs.setTitle(getString(R.string.orginfo_ks_title));
        organizaionViewHolder.itemCpMail.setTitle(getString(R.string.orginfo_cp_mail_title));
        organizaionViewHolder.itemOgrn.setTitle(getString(R.string.orginfo_ogrn_title));
        organizaionViewHolder.itemAddr.setTitle(getString(R.string.orginfo_addr_title));
        organizaionViewHolder.itemOkato.setTitle(getString(R.string.orginfo_okato_title));
        organizaionViewHolder.itemType.setTitle(getString(R.string.orginfo_type_title));
        organizaionViewHolder.itemOkved.setTitle(getString(R.string.orginfo_okved_title));
        organizaionViewHolder.itemOkpo.setTitle(getString(R.string.orginfo_okpo_title));
        organizaionViewHolder.itemKpp.setTitle(getString(R.string.orginfo_kpp_title));
        organizaionViewHolder.itemCpFio.setTitle(getString(R.string.orginfo_cp_fio_title));
        organizaionViewHolder.itemLegalAddress.setTitle(getString(R.string.orginfo_legal_address_title));
        organizaionViewHolder.itemBik.setTitle(getString(R.string.orginfo_bik_title));
        organizaionViewHolder.itemRs.setTitle(getString(R.string.orginfo_rs_title));
        organizaionViewHolder.itemBank.setTitle(getString(R.string.orginfo_bank_title));
        organizaionViewHolder.itemFoundation.setTitle(getString(R.string.orginfo_foundation_title));
        organizaionViewHolder.itemActualAddress.setTitle(getString(R.string.orginfo_actual_address_title));
        organizaionViewHolder.itemContractNum.setTitle(getString(R.string.orginfo_contract_num_title));
        organizaionViewHolder.itemGenDir.setTitle(getString(R.string.orginfo_gen_dir_title));
        organizaionViewHolder.itemContractAt.setTitle(getString(R.string.orginfo_contract_at_title));

        // Loads the values right away so the screen opens filled in; if loading fails, the rows
        // show their titles over empty values.
        updateData();
    }

    @Override
    protected int getLayoutId() {
        // The layout named here must contain every item_* id looked up in onCreate.
        return R.layout.organization_info_activity;
    }

    /**
     * Reads the organization anew through GApp on each call and copies its fields into the rows
     * one to one, so calling it again after the profile changes refreshes the screen.
     */
    public void updateData(){
        try {
            // If this line throws UCException, none of the setValue calls below runs and the rows
            // keep what they showed before.
            DriverProfile.Organization organization = GApp.cnt().getProfileUC().getDriverProfile().getDriverProfile().getOrganization();
            organizaionViewHolder.itemName.setValue(organization.name);
            organizaionViewHolder.itemInn.setValue(organization.inn);
            organizaionViewHolder.itemPhone.setValue(organization.phone);
            organizaionViewHolder.itemCpPhone.setValue(organization.cpPhone);
            organizaionViewHolder.itemKs.setValue(organization.ks);
            organizaionViewHolder.itemCpMail.setValue(organization.cpMail);
            organizaionViewHolder.itemOgrn.setValue(organization.ogrn);
            organizaionViewHolder.itemAddr.setValue(organization.addr);
            organizaionViewHolder.itemOkato.setValue(organization.okato);
            organizaionViewHolder.itemType.setValue(organization.type);
            organizaionViewHolder.itemOkved.setValue(organization.okved);
            organizaionViewHolder.itemOkpo.setValue(organization.okpo);
            organizaionViewHolder.itemKpp.setValue(organization.kpp);
            organizaionViewHolder.itemCpFio.setValue(organization.cpFio);
            organizaionViewHolder.itemLegalAddress.setValue(organization.legalAddress);
            organizaionViewHolder.itemBik.setValue(organization.bik);
            organizaionViewHolder.itemRs.setValue(organization.rs);
            organizaionViewHolder.itemBank.setValue(organization.bank);
            organizaionViewHolder.itemFoundation.setValue(organization.foundation);
            organizaionViewHolder.itemActualAddress.setValue(organization.actualAddress);
            organizaionViewHolder.itemContractNum.setValue(organization.contractNum);
            organizaionViewHolder.itemGenDir.setValue(organization.genDir);
            // contractAt is the only field not copied as-is: it goes through CalendarHelper.format
            // with the pattern dd MMM yyyy before it is shown.
            organizaionViewHolder.itemContractAt.setValue(CalendarHelper.format(organization.contractAt, "dd MMM yyyy"));
        } catch (UCException e) {
            // Only UCException is caught and handed to ErrorHelper with this activity as context;
            // other exceptions propagate to the caller.
            ErrorHelper.handleCommonException(this, e);
        }
    }

    /**
     * Plain holder with one public field per row, 23 in all, matching the lookups in onCreate and
     * the writes in updateData; adding a row means adding a field here, an id in the layout, a
     * title in onCreate and a value in updateData.
     */
    public static class OrganizaionViewHolder{
        public OrganizationInfoItemView itemName;
        public OrganizationInfoItemView itemInn;
        public OrganizationInfoItemView itemPhone;
        public OrganizationInfoItemView itemCpPhone;
        public OrganizationInfoItemView itemKs;
        public OrganizationInfoItemView itemCpMail;
        public OrganizationInfoItemView itemOgrn;
        public OrganizationInfoItemView itemAddr;
        public OrganizationInfoItemView itemOkato;
        public OrganizationInfoItemView itemType;
        public OrganizationInfoItemView itemOkved;
        public OrganizationInfoItemView itemOkpo;
        public OrganizationInfoItemView itemKpp;
        public OrganizationInfoItemView itemCpFio;
        public OrganizationInfoItemView itemLegalAddress;
        public OrganizationInfoItemView itemBik;
        public OrganizationInfoItemView itemRs;
        public OrganizationInfoItemView itemBank;
        public OrganizationInfoItemView itemFoundation;
        public OrganizationInfoItemView itemActualAddress;
        public OrganizationInfoItemView itemContractNum;
        public OrganizationInfoItemView itemGenDir;
        public OrganizationInfoItemView itemContractAt;
    }

}
