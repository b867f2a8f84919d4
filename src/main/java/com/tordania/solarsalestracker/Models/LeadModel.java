package com.tordania.solarsalestracker.Models;

import io.realm.RealmList;
import io.realm.RealmObject;

/**
 * Represents all data needed for a lead - acts as
 * an organizer for its customers,
 * energy data, appointment data, etc.
 */
public class LeadModel extends RealmObject {

    /* The customers of this lead */
    private RealmList<CustomerModel> customers;

    /* Relates the lead to its energy information */
    private String energyID;

    /**
     * Identifier of this lead; the energy and appointment records are linked by their own ID
     * strings rather than by object references.
     */
    private String leadID;

    /* Links the lead to an appointment, if it has one */
    private String appointmentID;

    private String appointmentCreationDate;

    private String appointmentDetails;

    /* Appointment times */
    private String appointmentStartTime;
    private String appointmentEndTime;

    private String appointmentDate;

    /* The name of the person who closed the sale */
    private String closerName;

    /**
     * Disposition of the lead, stored only as an ID string.
     */
    private String dispositionID;

    /* Address data */
    private String addressLine1;
    private String addressLine2;
    private String city;
    private String state;
    private String zip;

    /* Location data */
    private String latitude;
    private String longitude;

    private String energyServiceType;
    private String utilityCompany;
    private String voltageConfig;
    private String utilityAccountNumber;

    /* Energy data */
    private String averageMonthlyUsage;
    private String energyNotes;

    /* Starts the lead with an empty customer list */
    public LeadModel() {
        // Realm needs a public no-argument constructor; starting the list here means addCustomer
        // and getNumberOfCustomers work on a fresh object without a null check, with a count of 0.
        customers = new RealmList<>();
    }


    //////////////////////////// LEAD MODEL CONSTRUCTION / MAINTENANCE
    /**
     * String validation
     * @param s the string to check
     * @return true if the string is null, "null" or blank
     */
    private boolean isEmptyString(String s) {
        // Treats null, the literal text "null" (padding ignored) and blank or whitespace-only
        // strings all as empty, so a value stored as the word "null" is skipped like a real null.
        boolean result = false;
        if (s == null || s.trim().equals("null"))
            result = true;
        else if (s.trim().length() <= 0)
            result = true;
        return result;
    }

    /**
     * The method that should be used to add a customer to LeadModel
     * @param customerID ID of the customer
     * @param customerFirstName First name of the customer
     * @param customerLastName Last name of the customer
     * @param customerTitle Title of the customer
     * @param customerEmail Customer email address
     * @param customerHomePhone Customer home phone number
     * @param customerWorkPhone Customer work phone number
     * @param customerWorkExtension Customer work phone extension
     * @param customerCellPhone Customer cell phone number
     * @param isPrimary If this is a primary customer
     */
    public void addCustomer(String customerID,
                            String customerFirstName,
                            String customerLastName,
                            String customerTitle,
                            String customerEmail,
                            String customerHomePhone,
                            String customerWorkPhone,
                            String customerWorkExtension,
                            String customerCellPhone,
                            boolean isPrimary) {
        CustomerModel customer = new CustomerModel(
                customerID,
                customerFirstName,
                customerLastName,
                customerTitle,
                customerEmail,
                customerHomePhone,
                customerWorkPhone,
                customerWorkExtension,
                customerCellPhone,
                isPrimary);
        // Customers are appended in call order, so getCustomer indexes follow insertion order.
        // Nothing here rejects a repeated customerID or a second customer with isPrimary set.
        this.customers.add(customer);
    }

    /**
     * Return a customer based on a given index
     * @param index position of the customer in the list
     * @return A customer
     */
    public CustomerModel getCustomer(int index) {
        // Index must be between 0 and getNumberOfCustomers() - 1; as with any List, an index
        // outside that range throws IndexOutOfBoundsException.
        return customers.get(index);
    }

    /**
     * @return number of customers in a lead
     */
    public int getNumberOfCustomers() {
        return customers.size();
    }


    //////////////////////////// LEAD MODEL GETTERS AND SETTERS

    public String getLeadID() {
        return leadID;
    }

    public void setLeadID(String leadID) {
        this.leadID = leadID;
    }

    public String getEnergyID() {
        return energyID;
    }

    public void setEnergyID(String energyID) {
        this.energyID = energyID;
    }

    public String getDispositionID() {
        return dispositionID;
    }

    public void setDispositionID(String dispositionID) {
        this.dispositionID = dispositionID;
    }

    public String getAddressLine1() {
        return addressLine1;
    }

    public void setAddressLine1(String addressLine1) {
        this.addressLine1 = addressLine1;
    }

    public String getAddressLine2() { return addressLine2; }

    public void setAddressLine2(String addressLine2) { this.addressLine2 = addressLine2; }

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

    public String getZip() {
        return zip;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    /**
     * Builds a single-line address, for example "12 Oak St", "Apt 4", "Austin", "TX", "78701"
     * gives "12 Oak St Apt 4 Austin, TX 78701".
     */
    public String getFullAddress() {
        StringBuilder sb = new StringBuilder();

        // Line 1 is appended without a check; StringBuilder writes a null value as the text
        // "null".
        sb.append(this.getAddressLine1());

        // Only line 2 is optional; when it is empty by isEmptyString's rules, its leading space is
        // left out too, so no double space appears.
        if (!isEmptyString(this.getAddressLine2()))
            sb.append(" " + this.getAddressLine2());


        // City, state and zip are always written with their separators; a null among them shows as
        // "null", and a missing one still leaves its comma or space.
        sb.append(" " + this.getCity() + ", " + this.getState() + " " + this.getZip());

        return sb.toString();
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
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

    public String getAverageMonthlyUsage() {
        return averageMonthlyUsage;
    }

    public void setAverageMonthlyUsage(String averageMonthlyUsage) {
        this.averageMonthlyUsage = averageMonthlyUsage;
    }

    public String getEnergyNotes() {
        return energyNotes;
    }

    public void setEnergyNotes(String energyNotes) {
        this.energyNotes = energyNotes;
    }

    public String getAppointmentID() {
        return appointmentID;
    }

    public void setAppointmentID(String appointmentID) {
        this.appointmentID = appointmentID;
    }

    public String getAppointmentCreationDate() {
        return appointmentCreationDate;
    }

    public void setAppointmentCreationDate(String appointmentCreationDate) {
        this.appointmentCreationDate = appointmentCreationDate;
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

    public void setAppointmentStartTime(String appointmentStartTime) { this.appointmentStartTime = appointmentStartTime; }

    public String getAppointmentEndTime() {
        return appointmentEndTime;
    }

    public void setAppointmentEndTime(String appointmentEndTime) {
        this.appointmentEndTime = appointmentEndTime;
    }

    public String getAppointmentDate() {
        return appointmentDate;
    }

    public void setAppointmentDate(String appointmentDate) {
        this.appointmentDate = appointmentDate;
    }

    public String getCloserName() {
        return closerName;
    }

    public void setCloserName(String closerName) {
        this.closerName = closerName;
    }
}
