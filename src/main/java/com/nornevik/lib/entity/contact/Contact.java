/*
 * Models one address-book contact and turns it into the three-element JSON array built by toJson
 * for a sync request. Fields are filled through setters or through the add methods, which create
 * each list on first use and ignore null items. toJson reads opType to choose the id slot and the
 * delete flag. For any operation other than delete, each private format method adds one key whose
 * value is a Base64-encoded, trimmed JSON or text fragment. A null field, or a list that is null
 * or empty, leaves its key out entirely.
 */
package com.nornevik.lib.entity.contact;

import com.nornevik.lib.entity.NornevikType;
import com.nornevik.lib.util.Base64;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Contact implements NornevikType {
    /**
     * These three values drive toJson through opType; any other int behaves like TYPE_UPDATE
     * there, sending the server id, a "0" delete flag and the full body.
     */
    public static final int TYPE_UPDATE = 0;// 修改
    public static final int TYPE_DELETE = 1;// 删除
    public static final int TYPE_NEW = 2;// 新增

    /**
     * Key names for the object built by toJson; each of the thirteen format methods writes under
     * exactly one of them.
     */
    public static final String TYPE_PHOTO = "photo";
    public static final String TYPE_NAME = "name";
    public static final String TYPE_RINGTONE = "ringtone";
    public static final String TYPE_NICKNAME = "nickname";

    public static final String TYPE_PHONE = "phone";
    public static final String TYPE_EMAIL = "email";
    public static final String TYPE_WEBSITE = "website";
    public static final String TYPE_IM = "im";
    public static final String TYPE_POSTALADDRESS = "postaladdress";
    public static final String TYPE_EVENT = "event";

    public static final String TYPE_ORGANIZATION = "organization";
    public static final String TYPE_SIPADDRESS = "sip_address";
    public static final String TYPE_NOTE = "note";

    /**
     * contactId is never sent; serverId is the only id toJson writes, and only when opType is not
     * TYPE_NEW.
     */
    private long contactId;// 本地联系人id
    private long serverId;// 服务器联系人id
    private String uid;
    private String timezone;

    /**
     * Int flag kept for callers through isDelete and setDelete; toJson ignores it and takes its
     * delete flag from opType instead.
     */
    private int delete;
    private Photo photo;
    private Name name;
    private String ringtone;
    private String nickName;

    private List<Phone> phones;
    private List<Email> emails;
    private List<WebPage> webPages;
    private List<Address> addresses;
    private List<IM> ims;
    private List<Event> events;

    private List<SipAddress> sipaddress;
    private List<Organization> organizations;
    private List<Note> notes;
    /**
     * version, errNo and diffId are carried for callers only and do not appear in toJson output.
     */
    private int version;

    private int errNo;
    private long diffId;

    /**
     * Set to TYPE_UPDATE (0) by the constructor; within this class only toJson acts on it.
     */
    private int opType;

    public Contact() {
        opType = 0;
    }

    /**
     * Builds [idText, deleteFlag, body]. For example, TYPE_DELETE with serverId 42 gives
     * ["42","1",{}]; TYPE_NEW gives ["","0",{...}] so no id is sent; TYPE_UPDATE with serverId 42
     * gives ["42","0",{...}].
     */
    public JSONArray toJson() throws JSONException {
        JSONArray sData = new JSONArray();
        sData.put(opType == TYPE_NEW ? "" : String.valueOf(serverId));
        sData.put(opType == TYPE_DELETE ? "1" : "0");
        // A delete sends an empty object, so no field data is encoded even when the contact holds
        // some.
        if (opType == TYPE_DELETE) {
            sData.put(new JSONObject());
        } else {
            JSONObject sJsonObject = new JSONObject();
            // Each call writes a separate key, so reordering these calls does not change which
            // entries end up in the object.
            formatPhoto(sJsonObject);
            formatPhones(sJsonObject);
            formatEmails(sJsonObject);
            formatIm(sJsonObject);
            formatAddress(sJsonObject);
            formatEvent(sJsonObject);
            formatName(sJsonObject);
            formatOrganization(sJsonObject);
            formatNickName(sJsonObject);
            formatWebPage(sJsonObject);
            formatSipAddress(sJsonObject);
            formatNotes(sJsonObject);
            formatRingTone(sJsonObject);
            sData.put(sJsonObject);
        }
        return sData;
    }

    /**
     * Encodes the photo's image data directly, with no JSON wrapper, unlike the list fields below.
     */
    private void formatPhoto(JSONObject sData) throws JSONException {
        if (photo != null) {
            sData.put(TYPE_PHOTO,
                    (new String(Base64.encode(photo.getImage(), 0))).trim());
        }
    }

    /**
     * Encodes the text returned by name.toJson(), so the value is Base64 of that string rather
     * than a nested JSON object.
     */
    private void formatName(JSONObject sData) throws JSONException {
        if (name != null) {
            sData.put(TYPE_NAME, new String(Base64.encode(name.toJson().getBytes(), 0))
                    .trim());
        }
    }

    /**
     * Only null is skipped, so an empty nickname still writes the key.
     */
    private void formatNickName(JSONObject sData) throws JSONException {
        if (nickName != null) {
            sData.put(TYPE_NICKNAME,
                    new String(Base64.encode(nickName.getBytes(), 0)).trim());
        }
    }

    /**
     * Each phone becomes a two-element [label, value] pair, so two phones give
     * [[label1,value1],[label2,value2]], and that array's text is what gets encoded. Duplicate
     * phones stay as separate pairs.
     */
    private void formatPhones(JSONObject sData) throws JSONException {
        if (phones == null || phones.size() == 0) {
            return;
        }
        JSONArray sJsonArray = new JSONArray();

        // <type, number>
        for (Phone sPhone : phones) {
            JSONArray data = new JSONArray();
            data.put(sPhone.getPropertyLabel());
            data.put(sPhone.getPropertyValueAsString());
            sJsonArray.put(data);
        }

        sData.put(TYPE_PHONE,
                (new String(Base64.encode(sJsonArray.toString().getBytes(),
                        0))).trim());
    }

    /**
     * Uses the same [label, value] pair layout as formatPhones, under the email key.
     */
    private void formatEmails(JSONObject sData) throws JSONException {
        if (emails == null || emails.size() == 0) {
            return;
        }

        JSONArray sJsonArray = new JSONArray();
        // <type, email>
        for (Email sEmail : emails) {
            JSONArray data = new JSONArray();
            data.put(sEmail.getPropertyLabel());
            data.put(sEmail.getPropertyValueAsString());
            sJsonArray.put(data);
        }

        sData.put(TYPE_EMAIL,
                (new String(Base64.encode(sJsonArray.toString().getBytes(),
                        0))).trim());
    }

    /**
     * Uses the same pair layout again, stored under TYPE_WEBSITE ("website").
     */
    private void formatWebPage(JSONObject sData) throws JSONException {
        if (webPages == null || webPages.size() == 0) {
            return;
        }
        JSONArray sJsonArray = new JSONArray();
        for (WebPage sWebPage : webPages) {
            JSONArray data = new JSONArray();
            data.put(sWebPage.getPropertyLabel());
            data.put(sWebPage.getPropertyValueAsString());
            sJsonArray.put(data);
        }
        sData.put(TYPE_WEBSITE,
                (new String(Base64.encode(sJsonArray.toString().getBytes(),
                        0))).trim());
    }

    /**
     * IM pairs are wrapped one level deeper than the other lists. For example, one IM with label
     * "QQ" and value "123" gives [["home",[["QQ","123"]]]] before encoding.
     */
    private void formatIm(JSONObject sData) throws JSONException {
        if (ims == null || ims.size() == 0) {
            return;
        }
        JSONArray sJsonArray = new JSONArray();
        for (IM sIM : ims) {
            JSONArray data = new JSONArray();
            data.put(sIM.getPropertyLabel());
            data.put(sIM.getPropertyValueAsString());
            sJsonArray.put(data);
        }

        // all IM entries are grouped under a single "home" entry
        JSONArray sImData = new JSONArray();
        sImData.put(IM.TYPE_HOME);
        sImData.put(sJsonArray);

        JSONArray sArray = new JSONArray();
        sArray.put(sImData);

        sData.put(TYPE_IM, (new String(Base64.encode(sArray.toString().getBytes(), 0)))
                .trim());
    }

    /**
     * The second slot of each pair holds whatever Address.toJson returns, rather than a plain
     * value string as for phones.
     */
    private void formatAddress(JSONObject sData) throws JSONException {
        if (addresses == null || addresses.size() == 0) {
            return;
        }
        JSONArray sJsonArray = new JSONArray();
        for (Address sAddress : addresses) {
            JSONArray data = new JSONArray();
            data.put(sAddress.getPropertyLabel());
            data.put(sAddress.toJson());
            sJsonArray.put(data);
        }
        sData.put(TYPE_POSTALADDRESS,
                (new String(Base64.encode(sJsonArray.toString().getBytes(),
                        0))).trim());
    }

    private void formatEvent(JSONObject sData) throws JSONException {
        if (events == null || events.size() == 0) {
            return;
        }
        JSONArray sJsonArray = new JSONArray();
        for (Event sEvent : events) {
            JSONArray data = new JSONArray();
            data.put(sEvent.getPropertyLabel());
            data.put(sEvent.getPropertyValueAsString());
            sJsonArray.put(data);
        }
        sData.put(TYPE_EVENT,
                (new String(Base64.encode(sJsonArray.toString().getBytes(),
                        0))).trim());
    }

    /**
     * Follows the same layout as addresses: a label plus the result of Organization.toJson for
     * each entry.
     */
    private void formatOrganization(JSONObject sData) throws JSONException {
        if (organizations == null || organizations.size() == 0) {
            return;
        }
        JSONArray sJsonArray = new JSONArray();
        for (Organization sOrganization : organizations) {
            JSONArray data = new JSONArray();
            data.put(sOrganization.getPropertyLabel());
            data.put(sOrganization.toJson());
            sJsonArray.put(data);
        }
        sData.put(TYPE_ORGANIZATION,
                (new String(Base64.encode(sJsonArray.toString().getBytes(),
                        0))).trim());
    }

    /**
     * Sends values only, with no labels, so two SIP addresses give a flat array such as
     * ["sip1","sip2"].
     */
    private void formatSipAddress(JSONObject sData) throws JSONException {
        if (sipaddress == null || sipaddress.size() == 0) {
            return;
        }
        JSONArray sJsonArray = new JSONArray();
        for (SipAddress sip : sipaddress) {
            sJsonArray.put(sip.getPropertyValueAsString());
        }
        sData.put(TYPE_SIPADDRESS,
                (new String(Base64.encode(sJsonArray.toString().getBytes(),
                        0))).trim());
    }

    /**
     * Notes also go out as a flat array of value strings without labels.
     */
    private void formatNotes(JSONObject sData) throws JSONException {
        if (notes == null || notes.size() == 0) {
            return;
        }
        JSONArray sJsonArray = new JSONArray();
        for (Note sNote : notes) {
            sJsonArray.put(sNote.getPropertyValueAsString());
        }
        sData.put(TYPE_NOTE,
                (new String(Base64.encode(sJsonArray.toString().getBytes(),
                        0))).trim());
    }

    /**
     * Wraps the stored ringtone as {"android": ringtone, "iphone": ""}; the iphone slot is always
     * empty here.
     */
    private void formatRingTone(JSONObject sData) throws JSONException {
        if (ringtone != null) {
            JSONObject sJsonObject = new JSONObject();
            sJsonObject.put("android", ringtone);
            sJsonObject.put("iphone", "");
            sData.put(TYPE_RINGTONE,
                    (new String(Base64.encode(sJsonObject.toString().getBytes(),
                            0))).trim());
        }
    }

    // getter
    public long getContactId() {
        return contactId;
    }

    public long getServerId() {
        return serverId;
    }

    public long getDiffId() {
        return diffId;
    }

    public int isDelete() {
        return delete;
    }

    public String getUid() {
        return uid;
    }

    public String getTimezone() {
        return timezone;
    }

    public String getRingTone() {
        return ringtone;
    }

    public String getNickName() {
        return nickName;
    }

    public List<Note> getNotes() {
        return notes;
    }

    public List<Event> getEvents() {
        return events;
    }

    public List<Organization> getOrganizations() {
        return organizations;
    }

    public List<SipAddress> getSipAddresses() {
        return sipaddress;
    }

    /**
     * Stores the caller's list reference, so later addNote calls append to that same list object.
     */
    public void setNotes(List<Note> notes) {
        this.notes = notes;
    }

    /**
     * Follows the same pattern as every add method: a null argument is ignored, and the list is
     * created on the first non-null add, so getters return null when nothing was added or set.
     */
    public void addNote(Note note) {
        if (note == null) {
            return;
        }
        if (notes == null) {
            notes = new ArrayList<Note>();
        }
        notes.add(note);
    }

    public int getVersion() {
        return version;
    }

    public Name getName() {
        return name;
    }

    public Photo getPhoto() {
        return photo;
    }

    // setter
    public void setContactId(long contactId) {
        this.contactId = contactId;
    }

    public void setServerId(long serverId) {
        this.serverId = serverId;
    }

    public void setDiffId(long diffId) {
        this.diffId = diffId;
    }

    public void setDelete(int delete) {
        this.delete = delete;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public void setName(Name name) {
        this.name = name;
    }

    public void setRingTone(String ringUri) {
        this.ringtone = ringUri;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public void setPhoto(Photo photo) {
        this.photo = photo;
    }

    public List<Phone> getPhones() {
        return phones;
    }

    public List<Email> getEmails() {
        return emails;
    }

    public List<WebPage> getWebPages() {
        return webPages;
    }

    public List<Address> getAddresses() {
        return addresses;
    }

    public List<IM> getIM() {
        return ims;
    }

    public void setPhones(List<Phone> phones) {
        this.phones = phones;
    }

    public void setEmails(List<Email> emails) {
        this.emails = emails;
    }

    public void setWebPages(List<WebPage> webPages) {
        this.webPages = webPages;
    }

    public void setAddresses(List<Address> addresses) {
        this.addresses = addresses;
    }

    public void setIM(List<IM> ims) {
        this.ims = ims;
    }

    /**
     * Null phones are dropped silently, and duplicates are appended as separate entries, each
     * becoming its own pair in formatPhones.
     */
    public void addPhone(Phone phone) {
        if (phone == null) {
            return;
        }
        if (phones == null) {
            phones = new ArrayList<Phone>();
        }
        phones.add(phone);
    }

    public void addEmail(Email email) {
        if (email == null) {
            return;
        }
        if (emails == null) {
            emails = new ArrayList<Email>();
        }
        emails.add(email);
    }

    public void addWebPage(WebPage page) {
        if (page == null) {
            return;
        }
        if (webPages == null) {
            webPages = new ArrayList<WebPage>();
        }
        webPages.add(page);
    }

    public void addAddress(Address address) {
        if (address == null) {
            return;
        }
        if (addresses == null) {
            addresses = new ArrayList<Address>();
        }
        addresses.add(address);
    }

    public void addIm(IM im) {
        if (im == null) {
            return;
        }
        if (ims == null) {
            ims = new ArrayList<IM>();
        }
        ims.add(im);
    }

    public void addEvent(Event event) {
        if (event == null) {
            return;
        }
        if (events == null) {
            events = new ArrayList<Event>();
        }
        events.add(event);
    }

    public void addOrganization(Organization organization) {
        if (organization == null) {
            return;
        }
        if (organizations == null) {
            organizations = new ArrayList<Organization>();
        }
        organizations.add(organization);
    }

    public void addSipAddress(SipAddress sipAddress) {
        if (sipAddress == null) {
            return;
        }
        if (sipaddress == null) {
            sipaddress = new ArrayList<SipAddress>();
        }
        sipaddress.add(sipAddress);
    }

    /**
     * Changing opType after the fields are filled changes what toJson emits; switching to
     * TYPE_DELETE, for example, drops the whole body.
     */
    public void setOpType(int type) {
        this.opType = type;
    }

    public int getOpType() {
        return opType;
    }

    @Override
    public void setErrno(int errno) {
        this.errNo = errno;
    }

    @Override
    public int getErrno() {
        return errNo;
    }
}
