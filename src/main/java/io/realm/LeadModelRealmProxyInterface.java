/*
 * Declares Realm's accessor pairs for LeadModel, which keeps almost every lead value as a String,
 * including ids, coordinates, usage figures and appointment dates and times. The one exception is
 * customers, a RealmList of CustomerModel that links the lead to its customer records. Where Lead
 * uses int, double or Date for comparable fields, this type uses String, so values moving between
 * the two need parsing or formatting.
 */
package io.realm;

import com.tordania.solarsalestracker.Models.CustomerModel;

public interface LeadModelRealmProxyInterface {
    public String realmGet$leadID();
    public void realmSet$leadID(String value);
    public String realmGet$voltageConfig();
    public void realmSet$voltageConfig(String value);
    /**
     * latitude and longitude are Strings, so they must be parsed to double, for example "40.5" to
     * 40.5, before any numeric use.
     */
    public String realmGet$latitude();
    public void realmSet$latitude(String value);
    /**
     * averageMonthlyUsage is a single String, whereas Lead keeps twelve int monthly columns plus
     * an int average.
     */
    public String realmGet$averageMonthlyUsage();
    public void realmSet$averageMonthlyUsage(String value);
    public String realmGet$longitude();
    public void realmSet$longitude(String value);
    /**
     * zip is a String here but an int in Lead, so a value such as "02134" keeps its leading zero
     * only in this type.
     */
    public String realmGet$zip();
    public void realmSet$zip(String value);
    public String realmGet$appointmentCreationDate();
    public void realmSet$appointmentCreationDate(String value);
    public String realmGet$utilityAccountNumber();
    public void realmSet$utilityAccountNumber(String value);
    public String realmGet$addressLine2();
    public void realmSet$addressLine2(String value);
    public String realmGet$appointmentStartTime();
    public void realmSet$appointmentStartTime(String value);
    public String realmGet$energyServiceType();
    public void realmSet$energyServiceType(String value);
    public String realmGet$addressLine1();
    public void realmSet$addressLine1(String value);
    public String realmGet$appointmentDate();
    public void realmSet$appointmentDate(String value);
    public String realmGet$energyNotes();
    public void realmSet$energyNotes(String value);
    public String realmGet$city();
    public void realmSet$city(String value);
    public String realmGet$appointmentEndTime();
    public void realmSet$appointmentEndTime(String value);
    public String realmGet$utilityCompany();
    public void realmSet$utilityCompany(String value);
    public String realmGet$state();
    public void realmSet$state(String value);
    public String realmGet$dispositionID();
    public void realmSet$dispositionID(String value);
    /**
     * customers is the only non-String field; it links this lead to zero or more CustomerModel
     * records.
     */
    public RealmList<CustomerModel> realmGet$customers();
    public void realmSet$customers(RealmList<CustomerModel> value);
    public String realmGet$energyID();
    public void realmSet$energyID(String value);
    public String realmGet$closerName();
    public void realmSet$closerName(String value);
    public String realmGet$appointmentID();
    public void realmSet$appointmentID(String value);
    public String realmGet$appointmentDetails();
    public void realmSet$appointmentDetails(String value);
}
