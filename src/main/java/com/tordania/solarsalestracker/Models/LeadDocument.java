package com.tordania.solarsalestracker.Models;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * Realm database object to store Document objects used to display Sales Lead documents
 * to the user.
 */

public class LeadDocument extends RealmObject {
    /**
     * Realm-persisted document attached to a sales lead.
     */
    // The document's own id is the key, so a lead keeps each of its documents.
    @PrimaryKey
    private String docID;
    private String fileName;
    private String url;
    private String siteURL;
    private String leadDocTypeID;
    private String proposalTypeID;
    private String created;
    private boolean isSigned;
    private boolean isProposal;
    private int lead_id;

    public LeadDocument() {
    }

    /**
     * lead_id is not set here and stays 0 until setLead_id is called.
     */
    public LeadDocument(String docID, String fileName, String url, String siteURL,
                        String created, String typeID, boolean signed,
                            boolean isProposal) {
        setDocID(docID);
        setFileName(fileName);
        setUrl(url);
        setSiteURL(siteURL);
        setCreated(created);
        setSigned(signed);
        setProposal(isProposal);
        // typeID goes to exactly one of the two type fields depending on isProposal; the other
        // stays null, so callers must check isProposal before reading either.
        if (isProposal)
            setProposalTypeID(typeID);
        else
            setLeadDocTypeID(typeID);
    }

    public void setDocID(String docID) {this.docID = docID;}

    public void setFileName(String s) {this.fileName = s;}

    public void setUrl(String url) {this.url = url;}

    public void setSiteURL(String url) {this.siteURL = url;}

    public void setLeadDocTypeID(String id) {this.leadDocTypeID = id;}

    public void setProposalTypeID(String id) {this.proposalTypeID = id;}

    public void setCreated(String created) {this.created = created;}

    public void setSigned(boolean set) {this.isSigned = set;}

    public void setProposal(boolean set) {this.isProposal = set;}

    public int getLead_id() {
        return lead_id;
    }

    public void setLead_id(int lead_id) {
        this.lead_id = lead_id;
    }

    public String getDocID() {
        return docID;
    }

    public String getFileName() {
        return fileName;
    }

    public String getUrl() {
        return url;
    }

    public String getSiteURL() {
        return siteURL;
    }

    public String getLeadDocTypeID() {return leadDocTypeID;}

    public String getProposalTypeID() {return proposalTypeID;}

    public String getCreated() {return created;}

    public boolean isSigned() {return isSigned;}

    public boolean isProposal() {return this.isProposal;}
}
