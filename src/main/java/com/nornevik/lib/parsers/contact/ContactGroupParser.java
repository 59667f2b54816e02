/*
 * Reads a contact reply token by token with Jackson's streaming parser and fills one ContactGroup.
 * The top-level keys and the DATA keys are matched by name. Counts are stored on the group, and
 * each row of the commit-result list or the update list becomes a Contact added to the group.
 * Update rows carry fields as Base64 blobs, which parseField decodes into JSON and then into Name,
 * Phone, Address and other property objects. JSON errors from parseField propagate out of
 * parseInner.
 */
package com.nornevik.lib.parsers.contact;

import com.nornevik.lib.controller.NornevikClientHttpApi;
import com.nornevik.lib.entity.contact.Address;
import com.nornevik.lib.entity.contact.Contact;
import com.nornevik.lib.entity.contact.ContactGroup;
import com.nornevik.lib.entity.contact.Email;
import com.nornevik.lib.entity.contact.Event;
import com.nornevik.lib.entity.contact.IM;
import com.nornevik.lib.entity.contact.Name;
import com.nornevik.lib.entity.contact.Note;
import com.nornevik.lib.entity.contact.Organization;
import com.nornevik.lib.entity.contact.Phone;
import com.nornevik.lib.entity.contact.Photo;
import com.nornevik.lib.entity.contact.Property;
import com.nornevik.lib.entity.contact.SipAddress;
import com.nornevik.lib.entity.contact.WebPage;
import com.nornevik.lib.exception.NornevikErrorException;
import com.nornevik.lib.exception.NornevikParseException;
import com.nornevik.lib.parsers.AbstractParser;
import com.nornevik.lib.util.Base64;

import java.io.IOException;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the contact replies {"ERRNO":n,"DATA":{...}}: total, conVer and num go to the group's counts; each
 * comRetList row [index, serverId, errno] and each upInfos row [serverId, delete, {fields}, ver] becomes a Contact.
 */
public class ContactGroupParser extends AbstractParser<ContactGroup> {
    /**
     * Each parser instance holds one group, returned by both methods. A second parse on the same
     * instance adds more rows to it and overwrites its counts.
     */
    private ContactGroup mGroup = new ContactGroup();

    @Override
    protected ContactGroup getNornevikType() {
        return mGroup;
    }

    @Override
    protected ContactGroup parseInner(JsonParser jp) throws IOException, NornevikErrorException,
            NornevikParseException, JSONException {
        // Moves onto the reply's opening brace, so the parser must arrive positioned before it;
        // each turn of the loop then lands on a top-level key.
        jp.nextToken();
        while (jp.nextToken() != JsonToken.END_OBJECT) {
            String skeyname = jp.getCurrentName();
            // A null name ends the read early, and the group keeps whatever was read so far.
            if (skeyname == null) {
                break;
            }
            // After this step the current token is the key's value; an unrecognized key with a
            // scalar value is simply passed over on the next turn.
            jp.nextToken();
            if (skeyname.equals("ERRNO")) {
                // The value's text is parsed, so ERRNO may arrive as a JSON number or as a numeric
                // string.
                mGroup.setErrno(Integer.parseInt(jp.getText()));
            } else if (skeyname.equals("DATA")) {
                while (jp.nextToken() != JsonToken.END_OBJECT) {
                    String skeyData = jp.getCurrentName();
                    if (skeyData == null) {
                        break;
                    }
                    jp.nextToken();
                    // The three counts are plain ints; text that is not numeric throws
                    // NumberFormatException out of the parse.
                    if (skeyData.equals(NornevikClientHttpApi.JCP_CONTACT_TOTAL)) {
                        mGroup.setContactCount(Integer.parseInt(jp.getText()));
                    } else if (skeyData.equals(NornevikClientHttpApi.JCP_CONTACT_VERSION)) {
                        mGroup.setServerVersion(Integer.parseInt(jp.getText()));
                    } else if (skeyData.equals(NornevikClientHttpApi.JCP_CONTACT_COUNT)) {
                        mGroup.setUpdateCount(Integer.parseInt(jp.getText()));
                    } else if (skeyData.equals(NornevikClientHttpApi.JCP_CONTACT_COMMIT_BACKINFO)) {
                        // [index in the sent comInfos, server id, errno]
                        while (jp.nextToken() == JsonToken.START_ARRAY) {
                            // Example: [[0,1001,0],[1,1002,3]] yields two Contacts, with diffId 0
                            // and 1, serverId 1001 and 1002, and errno 0 and 3.
                            Contact sContact = new Contact();
                            jp.nextToken();
                            sContact.setDiffId(Long.parseLong(jp.getText()));
                            jp.nextToken();
                            sContact.setServerId(Long.parseLong(jp.getText()));
                            jp.nextToken();
                            sContact.setErrno(Integer.parseInt(jp.getText()));
                            // Consumes the row's closing bracket, so the while test next sees
                            // either the next row's opening bracket or the list's closing bracket,
                            // which ends the loop.
                            jp.nextToken();
                            mGroup.add(sContact);
                        }
                    } else if (skeyData.equals(NornevikClientHttpApi.JCP_CONTACT_UPDATE_LIST)) {
                        // [server id, "1" deleted | "0", {field: Base64 blob}, version]
                        while (jp.nextToken() == JsonToken.START_ARRAY) {
                            // Example row: [55,"0",{"phone":"..."},3] gives serverId 55, delete 0,
                            // the phone entries and version 3.
                            Contact sContact = new Contact();
                            jp.nextToken();
                            sContact.setServerId(Long.parseLong(jp.getText()));
                            jp.nextToken();
                            sContact.setDelete(Integer.parseInt(jp.getText()));
                            // Steps onto the field object's opening brace; the inner loop then
                            // alternates between a field name and its blob until the closing
                            // brace.
                            jp.nextToken();
                            while (jp.nextToken() != JsonToken.END_OBJECT) {
                                String sField = jp.getCurrentName();
                                jp.nextToken();
                                parseField(sContact, sField, jp.getText());
                            }
                            // Moves past the field object to the version, and then onto the row's
                            // closing bracket.
                            jp.nextToken();
                            sContact.setVersion(Integer.parseInt(jp.getText()));
                            jp.nextToken();
                            mGroup.add(sContact);
                        }
                    }
                }
            }
        }
        return mGroup;
    }

    /** The reverse of Contact.toJson's format* methods for one field. */
    private static void parseField(Contact contact, String field, String blob) throws JSONException {
        // The decoded bytes are read as text in the platform default charset; the photo branch
        // decodes the blob again and keeps the raw bytes.
        String sText = new String(Base64.decode(blob, 0));
        if (field.equals(Contact.TYPE_NAME)) {
            JSONObject o = new JSONObject(sText);
            Name sName = new Name();
            // Keys missing from the name object leave that part null.
            sName.setDisplayName(o.optString("displayName", null));
            sName.setGivenName(o.optString("givenName", null));
            sName.setFamilyName(o.optString("familyName", null));
            sName.setPrefix(o.optString("prefix", null));
            sName.setMiddleName(o.optString("middleName", null));
            sName.setSuffix(o.optString("suffix", null));
            contact.setName(sName);
        } else if (field.equals(Contact.TYPE_NICKNAME)) {
            contact.setNickName(sText);
        } else if (field.equals(Contact.TYPE_PHOTO)) {
            contact.setPhoto(new Photo(Base64.decode(blob, 0)));
        } else if (field.equals(Contact.TYPE_RINGTONE)) {
            // Only the "android" entry of the ringtone object is kept, and it is null when absent.
            contact.setRingTone(new JSONObject(sText).optString("android", null));
        } else {
            // Every other field is a JSON array, and each entry adds one property to the contact.
            JSONArray sArray = new JSONArray(sText);
            for (int i = 0; i < sArray.length(); i++) {
                // sip_address and note are bare values, the rest are [label, value] pairs.
                if (field.equals(Contact.TYPE_SIPADDRESS)) {
                    contact.addSipAddress(new SipAddress(str(sArray, i)));
                    // Bare values have no label, so the pair handling below is skipped.
                    continue;
                } else if (field.equals(Contact.TYPE_NOTE)) {
                    contact.addNote(new Note(str(sArray, i)));
                    continue;
                }
                // Every other field, including a name that matches no type, expects each entry to
                // be an array; an entry that is not an array throws JSONException. Entries of an
                // unmatched field are read and ignored.
                JSONArray sPair = sArray.getJSONArray(i);
                Property sProperty = null;
                if (field.equals(Contact.TYPE_PHONE)) {
                    Phone sPhone = new Phone(str(sPair, 1));
                    contact.addPhone(sPhone);
                    sProperty = sPhone;
                } else if (field.equals(Contact.TYPE_EMAIL)) {
                    Email sEmail = new Email(str(sPair, 1));
                    contact.addEmail(sEmail);
                    sProperty = sEmail;
                } else if (field.equals(Contact.TYPE_WEBSITE)) {
                    WebPage sPage = new WebPage(str(sPair, 1));
                    contact.addWebPage(sPage);
                    sProperty = sPage;
                } else if (field.equals(Contact.TYPE_EVENT)) {
                    Event sEvent = new Event(str(sPair, 1));
                    contact.addEvent(sEvent);
                    sProperty = sEvent;
                } else if (field.equals(Contact.TYPE_IM)) {
                    // [group label, [[protocol, value], ...]]: each inner pair is one IM.
                    JSONArray sIms = sPair.getJSONArray(1);
                    // Each IM gets its label from its own inner pair. sProperty stays null, so the
                    // group label at index 0 is never applied to the IMs.
                    for (int j = 0; j < sIms.length(); j++) {
                        IM sIm = new IM(str(sIms.getJSONArray(j), 1));
                        sIm.setPropertyLabel(str(sIms.getJSONArray(j), 0));
                        contact.addIm(sIm);
                    }
                } else if (field.equals(Contact.TYPE_POSTALADDRESS)) {
                    // Index 1 is an object here rather than a string, and keys missing from it
                    // stay null.
                    JSONObject o = sPair.getJSONObject(1);
                    Address sAddress = new Address();
                    sAddress.setStreet(o.optString("street", null));
                    sAddress.setPobox(o.optString("pobox", null));
                    sAddress.setCity(o.optString("city", null));
                    sAddress.setRegion(o.optString("region", null));
                    sAddress.setPostcode(o.optString("postcode", null));
                    sAddress.setCountry(o.optString("country", null));
                    contact.addAddress(sAddress);
                    sProperty = sAddress;
                } else if (field.equals(Contact.TYPE_ORGANIZATION)) {
                    JSONObject o = sPair.getJSONObject(1);
                    Organization sOrganization = new Organization();
                    sOrganization.setCompany(o.optString("company", null));
                    sOrganization.setTitle(o.optString("title", null));
                    sOrganization.setDepartment(o.optString("department", null));
                    contact.addOrganization(sOrganization);
                    sProperty = sOrganization;
                }
                if (sProperty != null) {
                    // Example: ["home","555-0100"] gives a Phone with value 555-0100 and label
                    // home.
                    sProperty.setPropertyLabel(str(sPair, 0));
                }
            }
        }
    }

    /** A null label or value goes out as JSON null; read it back as null, not "null". */
    private static String str(JSONArray array, int index) throws JSONException {
        // isNull is also true for an index past the end, so a short pair such as ["home"] reads
        // its value as null instead of throwing.
        return array.isNull(index) ? null : array.getString(index);
    }
}
