/*
 * Lead is a Realm-persisted record for one sales lead: identifiers, physical and mailing
 * addresses, twelve monthly usage figures plus an average, utility and appointment details, and
 * four to-many lists of customers, documents, notes and custom fields. Almost every member is a
 * plain getter or setter over one field, and the constructors only set fields and create empty
 * lists. The four add methods are the only members that touch the database: each opens the default
 * Realm, appends to its list inside a write transaction, and closes the instance.
 * getFullPhysicalAddress is the only derived value; it uses the private isEmpty check to decide
 * whether the second address line is printed.
 */
package com.tordania.solarsalestracker.RealmModels;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Date;

import org.jetbrains.annotations.Contract;

/**
 * Extending RealmObject makes every non-static field below a stored Realm column, including the
 * four RealmList fields declared at the end of the class.
 */
public class Lead extends RealmObject{
    /**
     * Realm keeps primary keys unique, so two stored Leads can never share a leadId; the setter
     * does no check of its own.
     */
    @PrimaryKey private int leadId;
    private int energyId;
    private int dispositionId;
    private int dispositionTypeId;
    /**
     * Stored as an int, so the value keeps no leading zeros and getFullPhysicalAddress prints it
     * in plain decimal form.
     */
    private int zip;
    private int mailZip;
    /**
     * averageUsage is set on its own; changing any monthly field below does not recompute it.
     */
    private int averageUsage;
    private int janUsage;
    private int febUsage;
    private int marUsage;
    private int aprUsage;
    private int mayUsage;
    private int junUsage;
    private int julUsage;
    private int augUsage;
    private int sepUsage;
    private int octUsage;
    private int novUsage;
    private int decUsage;
    private int appointmentId;
    private int leadSource;
    /**
     * Unset coordinates read as 0.0, the int and double default, with no separate marker for "no
     * location".
     */
    private double latitude;
    private double longitude;
    private String addressLine1;
    private String addressLine2;
    private String city;
    private String state;
    private String mailAddressLine1;
    private String mailAddressLine2;
    private String mailCity;
    private String mailState;
    private String taxEntity;
    private String customerType;
    private String energyServiceType;
    private String utilityCompany;
    private String voltageConfig;
    private String utilityAccountNumber;
    private String energyNotes;
    private String appointmentDetails;
    /**
     * Start and end times are kept as free text, unlike appointmentDate and
     * appointmentCreationDate, and nothing here parses or compares them.
     */
    private String appointmentStartTime;
    private String appointmentEndTime;
    private String closerName;
    private String projectName;
    /**
     * Both Date fields may be null; the constructor and setters pass null through unchanged.
     */
    private Date appointmentCreationDate;
    private Date appointmentDate;

    /**
     * Realm needs a public no-argument constructor. Creating the four lists here means a new
     * unmanaged Lead returns non-null lists, so an add call works in memory before the object is
     * stored.
     */
    public Lead() {
        customers = new RealmList<>();
        leadDocuments = new RealmList<>();
        leadNotes = new RealmList<>();
        customFields = new RealmList<>();
    }

    /**
     * Arguments are positional and many share a type, so swapping two ints or two Strings still
     * compiles and silently stores the wrong column. The related lists are not parameters; they
     * always start empty.
     */
    public Lead(int leadId, int energyId, int dispositionId, int dispositionTypeId, int zip, int mailZip, int averageUsage, int janUsage, int febUsage, int marUsage, int aprUsage, int mayUsage, int junUsage, int julUsage, int augUsage, int sepUsage, int octUsage, int novUsage, int decUsage, int appointmentId, int leadSource, double latitude, double longitude, String addressLine1, String addressLine2, String city, String state, String mailAddressLine1, String mailAddressLine2, String mailCity, String mailState, String taxEntity, String customerType, String energyServiceType, String utilityCompany, String voltageConfig, String utilityAccountNumber, String energyNotes, String appointmentDetails, String appointmentStartTime, String appointmentEndTime, String closerName, String projectName, Date appointmentCreationDate, Date appointmentDate) {

        customers = new RealmList<>();
        leadDocuments = new RealmList<>();
        leadNotes = new RealmList<>();
        customFields = new RealmList<>();

        // Each argument is handed to its setter in the same order as the parameter list, so any
        // logic added to a setter also applies during construction.
        setLeadId(leadId);
        setEnergyId(energyId);
        setDispositionId(dispositionId);
        setDispositionTypeId(dispositionTypeId);
        setZip(zip);
        setMailZip(mailZip);
        setAverageUsage(averageUsage);
        setJanUsage(janUsage);
        setFebUsage(febUsage);
        setMarUsage(marUsage);
        setAprUsage(aprUsage);
        setMayUsage(mayUsage);
        setJunUsage(junUsage);
        setJulUsage(julUsage);
        setAugUsage(augUsage);
        setSepUsage(sepUsage);
        setOctUsage(octUsage);
        setNovUsage(novUsage);
        setDecUsage(decUsage);
        setAppointmentId(appointmentId);
        setLeadSource(leadSource);
        setLatitude(latitude);
        setLongitude(longitude);
        setAddressLine1(addressLine1);
        setAddressLine2(addressLine2);
        setCity(city);
        setState(state);
        setMailAddressLine1(mailAddressLine1);
        setMailAddressLine2(mailAddressLine2);
        setMailCity(mailCity);
        setMailState(mailState);
        setTaxEntity(taxEntity);
        setCustomerType(customerType);
        setEnergyServiceType(energyServiceType);
        setUtilityCompany(utilityCompany);
        setVoltageConfig(voltageConfig);
        setUtilityAccountNumber(utilityAccountNumber);
        setEnergyNotes(energyNotes);
        setAppointmentDetails(appointmentDetails);
        setAppointmentStartTime(appointmentStartTime);
        setAppointmentEndTime(appointmentEndTime);
        setCloserName(closerName);
        setProjectName(projectName);
        setAppointmentCreationDate(appointmentCreationDate);
        setAppointmentDate(appointmentDate);
    }

    public int getLeadId() {
        return leadId;
    }

    public void setLeadId(int leadId) {
        this.leadId = leadId;
    }

    public int getEnergyId() {
        return energyId;
    }

    public void setEnergyId(int energyId) {
        this.energyId = energyId;
    }

    public int getDispositionId() {
        return dispositionId;
    }

    public void setDispositionId(int dispositionId) {
        this.dispositionId = dispositionId;
    }

    public int getDispositionTypeId() {
        return dispositionTypeId;
    }

    public void setDispositionTypeId(int dispositionTypeId) {
        this.dispositionTypeId = dispositionTypeId;
    }

    public int getZip() {
        return zip;
    }

    public void setZip(int zip) {
        this.zip = zip;
    }

    public int getMailZip() {
        return mailZip;
    }

    public void setMailZip(int mailZip) {
        this.mailZip = mailZip;
    }

    public int getAverageUsage() {
        return averageUsage;
    }

    public void setAverageUsage(int averageUsage) {
        this.averageUsage = averageUsage;
    }

    public int getJanUsage() {
        return janUsage;
    }

    public void setJanUsage(int janUsage) {
        this.janUsage = janUsage;
    }

    public int getFebUsage() {
        return febUsage;
    }

    public void setFebUsage(int febUsage) {
        this.febUsage = febUsage;
    }

    public int getMarUsage() {
        return marUsage;
    }

    public void setMarUsage(int marUsage) {
        this.marUsage = marUsage;
    }

    public int getAprUsage() {
        return aprUsage;
    }

    public void setAprUsage(int aprUsage) {
        this.aprUsage = aprUsage;
    }

    public int getMayUsage() {
        return mayUsage;
    }

    public void setMayUsage(int mayUsage) {
        this.mayUsage = mayUsage;
    }

    public int getJunUsage() {
        return junUsage;
    }

    public void setJunUsage(int junUsage) {
        this.junUsage = junUsage;
    }

    public int getJulUsage() {
        return julUsage;
    }

    public void setJulUsage(int julUsage) {
        this.julUsage = julUsage;
    }

    public int getAugUsage() {
        return augUsage;
    }

    public void setAugUsage(int augUsage) {
        this.augUsage = augUsage;
    }

    public int getSepUsage() {
        return sepUsage;
    }

    public void setSepUsage(int sepUsage) {
        this.sepUsage = sepUsage;
    }

    public int getOctUsage() {
        return octUsage;
    }

    public void setOctUsage(int octUsage) {
        this.octUsage = octUsage;
    }

    public int getNovUsage() {
        return novUsage;
    }

    public void setNovUsage(int novUsage) {
        this.novUsage = novUsage;
    }

    public int getDecUsage() {
        return decUsage;
    }

    public void setDecUsage(int decUsage) {
        this.decUsage = decUsage;
    }

    public int getAppointmentId() {
        return appointmentId;
    }

    public void setAppointmentId(int appointmentId) {
        this.appointmentId = appointmentId;
    }

    public int getLeadSource() {
        return leadSource;
    }

    public void setLeadSource(int leadSource) {
        this.leadSource = leadSource;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getAddressLine1() {
        return addressLine1;
    }

    public void setAddressLine1(String addressLine1) {
        this.addressLine1 = addressLine1;
    }

    public String getAddressLine2() {
        return addressLine2;
    }

    public void setAddressLine2(String addressLine2) {
        this.addressLine2 = addressLine2;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getMailAddressLine1() {
        return mailAddressLine1;
    }

    public void setMailAddressLine1(String mailAddressLine1) {
        this.mailAddressLine1 = mailAddressLine1;
    }

    public String getMailAddressLine2() {
        return mailAddressLine2;
    }

    public void setMailAddressLine2(String mailAddressLine2) {
        this.mailAddressLine2 = mailAddressLine2;
    }

    public String getMailCity() {
        return mailCity;
    }

    public void setMailCity(String mailCity) {
        this.mailCity = mailCity;
    }

    public String getMailState() {
        return mailState;
    }

    public void setMailState(String mailState) {
        this.mailState = mailState;
    }

    /**
     * Only addressLine2 is tested. A null addressLine1, city or state is still concatenated and
     * appears as the text "null".
     */
    public String getFullPhysicalAddress() {
        // Example: addressLine1 "12 Main St", addressLine2 null, city "Reno", state "NV", zip
        // 89501 gives "12 Main St\nReno, NV 89501". With addressLine2 "Apt 4" the result has three
        // lines: "12 Main St\nApt 4\nReno, NV 89501".
        return isEmpty(addressLine2) ? addressLine1 + "\n" + city + ", " + state + " " + zip : addressLine1 + "\n" + addressLine2 + "\n" + city + ", " + state + " " + zip;
    }

    public String getTaxEntity() {
        return taxEntity;
    }

    public void setTaxEntity(String taxEntity) {
        this.taxEntity = taxEntity;
    }

    public String getCustomerType() {
        return customerType;
    }

    public void setCustomerType(String customerType) {
        this.customerType = customerType;
    }

    public String getEnergyServiceType() {
        return energyServiceType;
    }

    public void setEnergyServiceType(String energyServiceType) {
        this.energyServiceType = energyServiceType;
    }

    public String getUtilityCompany() {
        return utilityCompany;
    }

    public void setUtilityCompany(String utilityCompany) {
        this.utilityCompany = utilityCompany;
    }

    public String getVoltageConfig() {
        return voltageConfig;
    }

    public void setVoltageConfig(String voltageConfig) {
        this.voltageConfig = voltageConfig;
    }

    public String getUtilityAccountNumber() {
        return utilityAccountNumber;
    }

    public void setUtilityAccountNumber(String utilityAccountNumber) {
        this.utilityAccountNumber = utilityAccountNumber;
    }

    public String getEnergyNotes() {
        return energyNotes;
    }

    public void setEnergyNotes(String energyNotes) {
        this.energyNotes = energyNotes;
    }

    public String getAppointmentDetails() {
        return appointmentDetails;
    }

    public void setAppointmentDetails(String appointmentDetails) {
        this.appointmentDetails = appointmentDetails;
    }

    public String getAppointmentStartTime() {
        return appointmentStartTime;
    }

    public void setAppointmentStartTime(String appointmentStartTime) {
        this.appointmentStartTime = appointmentStartTime;
    }

    public String getAppointmentEndTime() {
        return appointmentEndTime;
    }

    public void setAppointmentEndTime(String appointmentEndTime) {
        this.appointmentEndTime = appointmentEndTime;
    }

    public String getCloserName() {
        return closerName;
    }

    public void setCloserName(String closerName) {
        this.closerName = closerName;
    }

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public Date getAppointmentCreationDate() {
        return appointmentCreationDate;
    }

    public void setAppointmentCreationDate(Date appointmentCreationDate) {
        this.appointmentCreationDate = appointmentCreationDate;
    }

    public Date getAppointmentDate() {
        return appointmentDate;
    }

    public void setAppointmentDate(Date appointmentDate) {
        this.appointmentDate = appointmentDate;
    }

    /**
     * The add methods reach the list through this getter rather than the field, so on a managed
     * object they operate on the list Realm provides.
     */
    public RealmList<Customer> getCustomers() {
        return customers;
    }

    /**
     * Replaces the whole list reference; addCustomer then appends to whatever list was set here.
     */
    public void setCustomers(RealmList<Customer> customers) {
        this.customers = customers;
    }

    /**
     * Appends inside a transaction on the default Realm, so this object must be managed by that
     * Realm and the call must come from a thread where it is valid. An unmanaged Lead is changed
     * only in memory and nothing is written. The Realm instance is closed once the transaction
     * returns or throws.
     */
    public void addCustomer(final Customer customer) {
        Realm mRealm = Realm.getDefaultInstance();

        try {
            // executeTransaction commits when execute returns normally. If execute throws, it
            // cancels the write and rethrows, so a failed append leaves the stored list unchanged.
            mRealm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    // Appending to a managed object's list outside a write transaction throws in
                    // Realm, which is why the append sits inside execute. The realm parameter is
                    // not used; the list comes from this Lead itself.
                    getCustomers().add(customer);
                }
            });
        } finally {
            // This runs even when the transaction throws, so every getDefaultInstance call above
            // is balanced by a close.
            mRealm.close();
        }
    }

    public RealmList<LeadDocumentRealm> getLeadDocuments() {
        return leadDocuments;
    }

    public void setLeadDocuments(RealmList<LeadDocumentRealm> leadDocuments) {
        this.leadDocuments = leadDocuments;
    }

    /**
     * Same pattern and the same preconditions as addCustomer: this Lead should be managed by the
     * default Realm and used on a thread where that Realm is valid, or the change stays in memory
     * only.
     */
    public void addLeadDocument(final LeadDocumentRealm leadDocument) {
        Realm mRealm = Realm.getDefaultInstance();

        try {
            // Opening the instance before the try means a failure in getDefaultInstance skips the
            // finally block, since no instance exists to close.
            mRealm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    // The document is appended at the end of the list, and this code does not
                    // check whether it is already present.
                    getLeadDocuments().add(leadDocument);
                }
            });
        } finally {
            mRealm.close();
        }
    }

    public RealmList<LeadNote> getLeadNotes() {
        return leadNotes;
    }

    /**
     * Swaps the list reference as a whole; later addLeadNote calls append to the new list.
     */
    public void setLeadNotes(RealmList<LeadNote> leadNotes) {
        this.leadNotes = leadNotes;
    }

    /**
     * Mirrors addCustomer, writing to the notes list inside a default-Realm transaction.
     */
    public void addLeadNote(final LeadNote leadNote) {
        Realm mRealm = Realm.getDefaultInstance();

        try {
            mRealm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    // The note is appended at the end of the list, and nothing here rejects a
                    // repeat of an earlier entry.
                    getLeadNotes().add(leadNote);
                }
            });
        } finally {
            // Closing here balances the getDefaultInstance call at the top of this method, whether
            // or not the transaction succeeded.
            mRealm.close();
        }
    }

    public RealmList<CustomField> getCustomFields() {
        return customFields;
    }

    /**
     * Replaces the custom field list reference; it does not merge with the entries already in the
     * list.
     */
    public void setCustomFields(RealmList<CustomField> customFields) {
        this.customFields = customFields;
    }

    /**
     * Like the other add methods, it assumes a managed Lead on a valid Realm thread. The new field
     * goes to the end of customFields.
     */
    public void addCustomField(final CustomField customField) {
        Realm mRealm = Realm.getDefaultInstance();

        try {
            mRealm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    getCustomFields().add(customField);
                }
            });
        } finally {
            mRealm.close();
        }
    }

    // A literal "null" string counts as empty as well.
    @Contract("null -> true") private boolean isEmpty(String input) {
        // The null test runs first and short-circuits, so trim is never called on null. Examples:
        // null gives true; "   " trims to "" of length 0 and gives true; " null " trims to "null"
        // and gives true; "NULL" gives false because the comparison is case-sensitive; "Apt 4"
        // gives false.
        return input == null || input.trim().equals("null") || input.trim().length() <= 0;
    }

    /**
     * All four lists are created by both constructors, so on a Lead built by either one their
     * getters return non-null lists until a setter replaces them.
     */
    private RealmList<Customer> customers;
    private RealmList<LeadDocumentRealm> leadDocuments;
    private RealmList<LeadNote> leadNotes;
    /**
     * customFields is public, so callers can read or replace it directly without going through
     * getCustomFields or setCustomFields.
     */
    public RealmList<CustomField> customFields;
}
