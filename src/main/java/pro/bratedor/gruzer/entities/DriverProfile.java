/*
 * Holds the driver's name, vehicle details, loader seat count, rating and the organization the
 * driver belongs to. A nested immutable Organization carries that organization's registration,
 * banking, contact and contract fields. Everything is set by the constructors and only read
 * afterwards: the outer class through getters, the nested one through public final fields.
 */
package pro.bratedor.gruzer.entities;

import java.util.Calendar;

public class DriverProfile {
    private String firstName;
    private String lastName;
    private String carModelName;
    private String carNumber;
    private String carColorName;
    private int carLoadermanSeats;
    private double rating;
    private Organization organization;

    /**
     * Arguments are positional and several of them are Strings, so swapping two, such as
     * carModelName and carNumber, still compiles; call sites must keep this order.
     */
    public DriverProfile(String firstName, String lastName, String carModelName, String carNumber, String carColorName, int carLoadermanSeats, double rating, Organization organization) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.carModelName = carModelName;
        this.carNumber = carNumber;
        this.carColorName = carColorName;
        this.carLoadermanSeats = carLoadermanSeats;
        this.rating = rating;
        this.organization = organization;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getCarModelName() {
        return carModelName;
    }

    public String getCarNumber() {
        return carNumber;
    }

    public String getCarColorName() {
        return carColorName;
    }

    public int getCarLoadermanSeats() {
        return carLoadermanSeats;
    }

    public double getRating() {
        return rating;
    }

    public Organization getOrganization() { return organization; }

    /**
     * A separate type from CurrentOrder.Organization, which has only id and name. This one adds
     * the remaining organization details as public final fields, so no getters are needed and none
     * can be reassigned after construction.
     */
    public static class Organization {
        public final long id;
        public final String name;
        public final String inn;
        public final String phone;
        public final String cpPhone;
        public final String ks;
        public final String cpMail;
        public final String ogrn;
        public final String addr;
        public final String okato;
        public final String type;
        public final String okved;
        public final String okpo;
        public final String kpp;
        public final String cpFio;
        public final String legalAddress;
        public final String bik;
        public final String rs;
        public final String bank;
        public final String foundation;
        public final String actualAddress;
        public final String contractNum;
        public final String genDir;
        /**
         * final fixes only the reference; the Calendar object itself stays mutable and is shared
         * with whoever passed it in.
         */
        public final Calendar contractAt;

        /**
         * Twenty-four positional parameters, twenty-two of them Strings, assigned in the same
         * order. Any new final field must also be assigned here or the class will not compile.
         */
        public Organization(long id, String name, String inn, String phone, String cpPhone, String ks, String cpMail, String ogrn, String addr,
                String okato, String type, String okved, String okpo, String kpp, String cpFio, String legalAddress,
                String bik, String rs, String bank, String foundation, String actualAddress, String contractNum,
                String genDir, Calendar contractAt)
        {
            this.id = id;
            this.name = name;
            this.inn = inn;
            this.phone = phone;
            this.cpPhone = cpPhone;
            this.ks = ks;
            this.cpMail = cpMail;
            this.ogrn = ogrn;
            this.addr = addr;
            this.okato = okato;
            this.type = type;
            this.okved = okved;
            this.okpo = okpo;
            this.kpp = kpp;
            this.cpFio = cpFio;
            this.legalAddress = legalAddress;
            this.bik = bik;
            this.rs = rs;
            this.bank = bank;
            this.foundation = foundation;
            this.actualAddress = actualAddress;
            this.contractNum = contractNum;
            this.genDir = genDir;
            this.contractAt = contractAt;
        }
    }
}
