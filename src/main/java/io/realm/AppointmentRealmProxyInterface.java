/*
 * Declares the get/set pairs Realm uses for each persisted Appointment field. These are numeric
 * ids for lead, customer, scheduler, account, user, closer and appointment type, plus text details
 * and timing values.
 */
package io.realm;

import java.util.Date;

public interface AppointmentRealmProxyInterface {
    /**
     * Every id here is a primitive int, so an absent link cannot be stored as null; the getter
     * always yields some number, such as 0.
     */
    public int realmGet$appointmentId();
    public void realmSet$appointmentId(int value);
    public int realmGet$leadId();
    public void realmSet$leadId(int value);
    public int realmGet$customerId();
    public void realmSet$customerId(int value);
    public int realmGet$schedulerId();
    public void realmSet$schedulerId(int value);
    public int realmGet$accountId();
    public void realmSet$accountId(int value);
    public int realmGet$userId();
    public void realmSet$userId(int value);
    public int realmGet$closerId();
    public void realmSet$closerId(int value);
    public int realmGet$appointmentType();
    public void realmSet$appointmentType(int value);
    public int realmGet$appointmentTypeId();
    public void realmSet$appointmentTypeId(int value);
    public String realmGet$details();
    public void realmSet$details(String value);
    /**
     * created and eventDate are Dates, while start, end and appointmentTimeForList are plain
     * Strings, so any time arithmetic must parse those strings first.
     */
    public Date realmGet$created();
    public void realmSet$created(Date value);
    public Date realmGet$eventDate();
    public void realmSet$eventDate(Date value);
    public String realmGet$start();
    public void realmSet$start(String value);
    public String realmGet$end();
    public void realmSet$end(String value);
    public String realmGet$appointmentTimeForList();
    public void realmSet$appointmentTimeForList(String value);
}
