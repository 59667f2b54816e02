/*
 * Adapter that shows contacts in one list, optionally with a recently used section above the full
 * list; each section has its own header row. The source lists contactList and lastUseContact are
 * filled by addAllItems and addLastUseContacts. ContactsFilter builds filtered copies of them, and
 * publishResults swaps those copies into contactFiltList and lastUseContactFiltList, which
 * getCount, getItem and getView read. Because of this, the list stays empty until a filter pass
 * has run at least once. Checked rows come from selectedList, which this class only reads and
 * clears, and which getSelectedItems returns as the same instance.
 */
package com.nornevik.wp.activity.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.TextView;

import bnu.box.R;

import com.nornevik.lib.util.Common;
import com.nornevik.lib.util.ContactsEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class ContactsListAdapter extends ArrayAdapter<ContactsEntry> {
    /**
     * Holds the caller's list by reference; changes to it show only after the next filter pass.
     */
    private ArrayList<ContactsEntry> contactList = new ArrayList<ContactsEntry>();
    private ArrayList<ContactsEntry> selectedList = new ArrayList<ContactsEntry>();
    /**
     * Appended to by addLastUseContacts and never cleared here, so adding the same map twice shows
     * each recent entry twice.
     */
    private ArrayList<ContactsEntry> lastUseContact = new ArrayList<ContactsEntry>();

    private ArrayList<ContactsEntry> contactFiltList = new ArrayList<ContactsEntry>();
    private ArrayList<ContactsEntry> lastUseContactFiltList = new ArrayList<ContactsEntry>();

    private LayoutInflater sInflater;
    private ContactsFilter mFilter;

    public final static int TYPE_LISTVIEW = 1;
    public final static int TYPE_AUTOCOMP = 2;
    /**
     * TYPE_AUTOCOMP hides each row's checkbox in getView; the type is fixed at construction.
     */
    private int mType = TYPE_LISTVIEW;

    public ContactsListAdapter(Context context, int textViewResourceId, int type) {
        super(context, textViewResourceId);
        sInflater = LayoutInflater.from(context);
        mFilter = new ContactsFilter();
        mType = type;
    }

    public void addAllItems(ArrayList<ContactsEntry> list) {
        contactList = list;
    }
    
    public void addLastUseContacts(HashMap<String, String> values,int op_type) {
        // A null or empty map adds nothing. op_type 1 keeps only phone-number keys, 2 keeps only
        // email keys, and any value other than 0, 1 or 2 adds nothing.
        if (values == null || values.size() <= 0) {
            return;
        }
        HashMap<String, String> sContacts = values;
        Set<String> sKey = sContacts.keySet();
        Iterator<String> sIt = sKey.iterator();
        // HashMap iteration order decides the order of the recent section, not the order in which
        // entries were inserted.
        while (sIt.hasNext()) {
            String k = sIt.next();
            String v = sContacts.get(k);
            switch (op_type) {
            case 0: //all
                addLastUseContact(k,v);
                break;
            case 1://phone
                if(Common.isPhoneNumber(k)){
                    addLastUseContact(k,v);
                }
                break;
            case 2://email
                if(Common.isEmail(k)){
                    addLastUseContact(k,v);
                }
                break;                
            }
        }
    }
    
    private void addLastUseContact(String k,String v){
        ContactsEntry sContactsEntry = new ContactsEntry();
        // The map key becomes entry.value, which getView shows as the data line, and the map value
        // becomes entry.key, which is shown as the name.
        sContactsEntry.value = k;
        sContactsEntry.key = v;
        lastUseContact.add(sContactsEntry);        
    }

    public ArrayList<ContactsEntry> getSelectedItems() {
        return selectedList;
    }

    public void clearSelectedItems() {
        selectedList.clear();
    }

    // With recent contacts, position 0 and lastUseCount + 1 are section headers.
    public ContactsEntry getItem(int position) {
        ContactsEntry sContactsEntry = null;
        int lastUseCount = lastUseContactFiltList.size();
        // With 2 recent and 5 other contacts, positions 1 and 2 map to recent 0 and 1, and
        // position 3 is the second header. Positions 4 to 8 map to contacts 0 to 4 (4 - 2 - 2 =
        // 0), and header positions return null.
        if (lastUseCount > 0) {
            if (position > 0 && position < lastUseCount + 1) {
                sContactsEntry = lastUseContactFiltList.get(position - 1);
            } else if(position > lastUseCount + 1 && position < lastUseCount + 2
                    + contactFiltList.size()){
                sContactsEntry = contactFiltList.get(position - lastUseCount
                        - 2);
            }
        } else {
            sContactsEntry = contactFiltList.get(position);
        }

        return sContactsEntry;

    }

    public int getCount() {
        // Two header rows are counted only when the recent section is non-empty; with 2 recent and
        // 5 others this gives 5 + 2 + 2 = 9.
        return contactFiltList.size() + lastUseContactFiltList.size()
                + (lastUseContactFiltList.size() > 0 ? 2 : 0);
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        if (lastUseContactFiltList.size() > 0) {
            if (position == 0) {
                // Header rows are fresh TextViews without a tag, so the tag check below never
                // reuses one as a contact row.
                TextView t = new TextView(getContext());
                t.setBackgroundColor(getContext().getResources().getColor(R.color.gray));
                t.setClickable(false);
                t.setText(R.string.text_ofenuse_contact);
                return t;
            } else if (position == lastUseContactFiltList.size() + 1) {
                TextView t = new TextView(getContext());
                t.setText(R.string.text_other_contact);
                t.setBackgroundColor(getContext().getResources().getColor(R.color.gray));
                t.setClickable(false);
                return t;
            }
        }

        ViewHolder sViewHolder;
        if (convertView == null || convertView.getTag() == null) {
            
            convertView = sInflater.inflate(R.layout.kb_select_contacts_item,
                    null);
            sViewHolder = new ViewHolder();
            sViewHolder.text_name = (TextView) convertView
                    .findViewById(R.id.contacts_item_name);
            sViewHolder.text_data = (TextView) convertView
                    .findViewById(R.id.contacts_item_data);
            sViewHolder.checkBox = (CheckBox) convertView
                    .findViewById(R.id.contacts_item_checkbox);
            convertView.setTag(sViewHolder);

        } else {
            sViewHolder = (ViewHolder) convertView.getTag();

        }

        // The checkbox is only hidden here, never made visible, which is enough because the
        // adapter type never changes.
        if (mType == TYPE_AUTOCOMP) {
            sViewHolder.checkBox.setVisibility(View.GONE);
        }

        ContactsEntry sEntry = getItem(position);
        sViewHolder.text_name.setText(sEntry.key);
        sViewHolder.text_data.setText(sEntry.value);
        // The entry is stored on the checkbox, so code holding the checkbox can reach the entry of
        // its row.
        sViewHolder.checkBox.setTag(sEntry);
        // Membership uses ContactsEntry.equals, so recycled rows are re-checked or unchecked to
        // match the current entry.
        if (selectedList.contains(sEntry)) {
            sViewHolder.checkBox.setChecked(true);
        } else {
            sViewHolder.checkBox.setChecked(false);
        }

        return convertView;

    }

    class ContactsFilter extends Filter {

        ArrayList<ContactsEntry> sContactFiltList;
        ArrayList<ContactsEntry> sLastUseContactFiltList;

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Each pass builds new lists, so a pass in progress never changes the lists the
            // adapter is currently showing.
            sContactFiltList = new ArrayList<ContactsEntry>();
            sLastUseContactFiltList = new ArrayList<ContactsEntry>();

            // Matching is a case-insensitive substring test on key or value; for example,
            // constraint "AB" matches an entry whose key contains "ab". A null or empty constraint
            // copies every entry.
            if (constraint != null && constraint.length() != 0) {
                String filterKey = constraint.toString().toLowerCase();
                for (ContactsEntry items : contactList) {
                    String lowerEmail = items.key.toLowerCase();
                    String lowerDisplayName = items.value.toLowerCase();
                    if (lowerEmail.contains(filterKey)
                            || lowerDisplayName.contains(filterKey)) {
                        sContactFiltList.add(items);
                    }
                }

                for (ContactsEntry items : lastUseContact) {
                    String lowerEmail = items.key.toLowerCase();
                    String lowerDisplayName = items.value.toLowerCase();
                    if (lowerEmail.contains(filterKey)
                            || lowerDisplayName.contains(filterKey)) {
                        sLastUseContactFiltList.add(items);
                    }
                }

            } else {
                sContactFiltList.addAll(contactList);
                sLastUseContactFiltList.addAll(lastUseContact);
            }
            // Results go back to publishResults through FilterResults, so each pass hands over
            // its own pair of lists.
            FilterResults results = new FilterResults();
            // Index 0 carries the full filtered list and index 1 the recent one; publishResults
            // reads them in this order.
            results.values = new Object[] { sContactFiltList, sLastUseContactFiltList };
            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint,
                FilterResults results) {
            // Filter delivers publishResults on the UI thread, so the adapter's lists are only
            // replaced on the thread that draws the list.
            Object[] lists = (Object[]) results.values;
            contactFiltList.clear();
            lastUseContactFiltList.clear();
            contactFiltList = (ArrayList<ContactsEntry>) lists[0];
            lastUseContactFiltList = (ArrayList<ContactsEntry>) lists[1];
            // Refreshes the list so getCount and getItem read the newly published lists.
            notifyDataSetChanged();
        }

    }

    /**
     * Child views cached on each inflated contact row through setTag, so recycled rows skip
     * findViewById.
     */
    class ViewHolder {
        public TextView text_name;
        public TextView text_data;
        public CheckBox checkBox;
    }

    public Filter getFilter() {
        // Returns the single ContactsFilter created in the constructor, so every filter request
        // shares it.
        return mFilter;
    }
}
