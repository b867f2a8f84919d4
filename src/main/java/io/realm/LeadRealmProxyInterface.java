/*
 * Declares Realm's accessor pairs for Lead, the largest record here. It gathers a lead's address
 * and mailing address, coordinates, utility and energy data, appointment fields and disposition
 * ids. Four fields are RealmLists linking the lead to Customer, CustomField, LeadNote and
 * LeadDocumentRealm records, and none of those four interfaces holds a lead id, so the link runs
 * from the lead outward. Scalar fields mix int, double, Date and String, and the pairs follow no
 * grouped order, so related fields such as the monthly usage columns are scattered through the
 * list.
 */
package io.realm;

import com.tordania.solarsalestracker.RealmModels.CustomField;
import com.tordania.solarsalestracker.RealmModels.Customer;
import com.tordania.solarsalestracker.RealmModels.LeadDocumentRealm;
import com.tordania.solarsalestracker.RealmModels.LeadNote;

import java.util.Date;

public interface LeadRealmProxyInterface {
    /**
     * leadId is a primitive int, so a Lead always yields a number here, never null.
     */
    public int realmGet$leadId();
    public void realmSet$leadId(int value);
    /**
     * janUsage is the first of twelve int monthly usage pairs, one per month from jan to dec,
     * spread across this interface. A yearly total means summing all twelve getters; twelve months
     * of 500 give 6000.
     */
    public int realmGet$janUsage();
    public void realmSet$janUsage(int value);
    /**
     * appointmentCreationDate and appointmentDate are Dates, while appointmentStartTime and
     * appointmentEndTime below are Strings, so a full start moment needs the date combined with a
     * parsed time string.
     */
    public Date realmGet$appointmentCreationDate();
    public void realmSet$appointmentCreationDate(Date value);
    public int realmGet$appointmentId();
    public void realmSet$appointmentId(int value);
    public Date realmGet$appointmentDate();
    public void realmSet$appointmentDate(Date value);
    public String realmGet$appointmentStartTime();
    public void realmSet$appointmentStartTime(String value);
    public String realmGet$appointmentDetails();
    public void realmSet$appointmentDetails(String value);
    public String realmGet$appointmentEndTime();
    public void realmSet$appointmentEndTime(String value);
    /**
     * customFields is one of four list-valued fields; an empty list means the lead has no linked
     * records of that kind.
     */
    public RealmList<CustomField> realmGet$customFields();
    public void realmSet$customFields(RealmList<CustomField> value);
    /**
     * dispositionId, dispositionTypeId and, further down, leadSource are plain ints, so they carry
     * numeric codes rather than text labels.
     */
    public int realmGet$dispositionId();
    public void realmSet$dispositionId(int value);
    /**
     * The mail* fields hold a mailing address kept apart from addressLine1, addressLine2, city,
     * state and zip. mailZip is an int, like zip.
     */
    public String realmGet$mailAddressLine1();
    public void realmSet$mailAddressLine1(String value);
    public String realmGet$taxEntity();
    public void realmSet$taxEntity(String value);
    public String realmGet$mailState();
    public void realmSet$mailState(String value);
    public int realmGet$mailZip();
    public void realmSet$mailZip(int value);
    public String realmGet$energyNotes();
    public void realmSet$energyNotes(String value);
    /**
     * longitude and latitude are doubles here, unlike LeadModel's Strings, so numeric code can use
     * values such as 40.5 and -105.1 directly.
     */
    public double realmGet$longitude();
    public void realmSet$longitude(double value);
    public int realmGet$marUsage();
    public void realmSet$marUsage(int value);
    public int realmGet$dispositionTypeId();
    public void realmSet$dispositionTypeId(int value);
    public String realmGet$closerName();
    public void realmSet$closerName(String value);
    public int realmGet$julUsage();
    public void realmSet$julUsage(int value);
    public int realmGet$novUsage();
    public void realmSet$novUsage(int value);
    public String realmGet$utilityCompany();
    public void realmSet$utilityCompany(String value);
    public String realmGet$mailAddressLine2();
    public void realmSet$mailAddressLine2(String value);
    public int realmGet$energyId();
    public void realmSet$energyId(int value);
    public int realmGet$febUsage();
    public void realmSet$febUsage(int value);
    public String realmGet$voltageConfig();
    public void realmSet$voltageConfig(String value);
    /**
     * averageUsage is an int column of its own beside the twelve monthly ones. As an int it holds
     * whole numbers only, so an average such as 500.5 has to be rounded to 500 or 501 before it is
     * set.
     */
    public int realmGet$averageUsage();
    public void realmSet$averageUsage(int value);
    public int realmGet$octUsage();
    public void realmSet$octUsage(int value);
    public String realmGet$addressLine2();
    public void realmSet$addressLine2(String value);
    public int realmGet$decUsage();
    public void realmSet$decUsage(int value);
    public String realmGet$city();
    public void realmSet$city(String value);
    public String realmGet$state();
    public void realmSet$state(String value);
    /**
     * zip is an int, so a postal code written as "02134" is held as the number 2134.
     */
    public int realmGet$zip();
    public void realmSet$zip(int value);
    public RealmList<LeadNote> realmGet$leadNotes();
    public void realmSet$leadNotes(RealmList<LeadNote> value);
    public int realmGet$augUsage();
    public void realmSet$augUsage(int value);
    public RealmList<Customer> realmGet$customers();
    public void realmSet$customers(RealmList<Customer> value);
    public String realmGet$projectName();
    public void realmSet$projectName(String value);
    public int realmGet$sepUsage();
    public void realmSet$sepUsage(int value);
    public int realmGet$leadSource();
    public void realmSet$leadSource(int value);
    public String realmGet$addressLine1();
    public void realmSet$addressLine1(String value);
    public int realmGet$junUsage();
    public void realmSet$junUsage(int value);
    public int realmGet$mayUsage();
    public void realmSet$mayUsage(int value);
    public String realmGet$energyServiceType();
    public void realmSet$energyServiceType(String value);
    public double realmGet$latitude();
    public void realmSet$latitude(double value);
    public String realmGet$mailCity();
    public void realmSet$mailCity(String value);
    public String realmGet$customerType();
    public void realmSet$customerType(String value);
    public int realmGet$aprUsage();
    public void realmSet$aprUsage(int value);
    public String realmGet$utilityAccountNumber();
    public void realmSet$utilityAccountNumber(String value);
    public RealmList<LeadDocumentRealm> realmGet$leadDocuments();
    public void realmSet$leadDocuments(RealmList<LeadDocumentRealm> value);
}
