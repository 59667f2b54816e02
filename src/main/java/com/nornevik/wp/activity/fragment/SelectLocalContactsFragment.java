/*
 * Shows the device's contacts as a checkable, searchable list, with recently used contacts in
 * their own section above the rest. onActivityCreated wires the views and starts LoadContactList,
 * which loads contacts in the background for the list type the host activity reports. When loading
 * ends, the recent contacts from the user info and the loaded list are handed to
 * ContactsListAdapter, which filters them against the search text. The adapter keeps the full
 * lists, their filtered copies and the selected entries; each search edit clears the selection and
 * filters again. Row clicks toggle entries in the selection, which getSelectedContacts returns.
 */
package com.nornevik.wp.activity.fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import bnu.box.R;

import com.nornevik.lib.util.AndroidUtils;
import com.nornevik.lib.util.Common;
import com.nornevik.lib.util.ContactsEntry;
import com.nornevik.wp.activity.uiutilities.UiUtilities;
import com.nornevik.wp.util.ContactsUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class SelectLocalContactsFragment extends FragmentBase implements View.OnClickListener,
        AdapterView.OnItemClickListener, TextWatcher {

    /**
     * List type values: addLastUseContacts uses them to decide which recent contacts pass (every
     * one, phone numbers only, or emails only), and the host activity returns one of them through
     * GetContactListTypeCallBack.
     */
    public static final int TYPE_ALL = 0;

    public static final int TYPE_PHONE = 1;

    public static final int TYPE_EMAIL = 2;

    private ContactsListAdapter mAdapter;

    private EditText tvSearch;

    private ImageView clearText;

    /**
     * The current load task, kept so bindData and onDestroyView can cancel it.
     */
    private LoadContactList mloadContactList;

    private MyHandler mHandler;

    private ListView mListView;

    private View emptyView;

    private View progressView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View sView = inflater.inflate(R.layout.kb_fragment_select_localcontacts, container, false);
        return sView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // controlInit must run before bindData, because bindData and the load task's onPostExecute
        // use emptyView, progressView, mListView and mAdapter.
        getSherlockActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        controlInit();
        mHandler = new MyHandler();
        bindData();
    }

    private void controlInit() {
        tvSearch = (EditText) UiUtilities.getView(getView(), R.id.select_contact_search);
        tvSearch.addTextChangedListener(this);
        clearText = (ImageView) UiUtilities.getView(getView(),
                R.id.select_contact_img_delete);
        clearText.setOnClickListener(this);
        // Type 1 is TYPE_LISTVIEW, so each row keeps its checkbox visible.
        mAdapter = new ContactsListAdapter(getActivity(), R.layout.kb_select_contacts_item, 1);
        mListView = (ListView) UiUtilities.getView(getView(), R.id.list_contacts);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        emptyView = UiUtilities.getView(getView(), R.id.empty_view);
        mListView.setEmptyView(emptyView);
        progressView = UiUtilities.getView(getView(), R.id.kb_progress);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancelling stops the contacts loader and the task, so onPostExecute does not fill an
        // adapter whose views are gone.
        if (mloadContactList != null) {
            mloadContactList.cancelLoadContacts();
        }
    }

    /**
     * Returns the adapter's own selection list, not a copy, so changes the caller makes to it
     * change the selection.
     */
    public ArrayList<ContactsEntry> getSelectedContacts() {
        return mAdapter.getSelectedItems();
    }

    private void bindData() {
        // The progress view stays up in place of the list until onPostExecute calls
        // setListShown(true).
        emptyView.setVisibility(View.GONE);
        setListShown(false);
        // Any earlier load task is passed to AndroidUtils.cancelTaskInterrupt before the field is
        // replaced, so only one load feeds the adapter.
        AndroidUtils.cancelTaskInterrupt(mloadContactList);
        mloadContactList = new LoadContactList();
        mloadContactList.execute();
    }

    private void setListShown(boolean show) {
        if (show) {
            mListView.setVisibility(View.VISIBLE);
            progressView.setVisibility(View.GONE);
        } else {
            mListView.setVisibility(View.GONE);
            progressView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.select_contact_img_delete:
                // Setting empty text triggers afterTextChanged, which clears the selection and
                // filters again with no constraint, bringing back every entry.
                tvSearch.setText("");
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // getItem returns null for the two header rows, so clicks on them change nothing.
        ContactsEntry sEntry = mAdapter.getItem(position);
        if (sEntry != null) {
            // Toggles the entry: selected entries are removed and others are added. contains and
            // remove use ContactsEntry's equality.
            if (mAdapter.getSelectedItems().contains(sEntry)) {
                mAdapter.getSelectedItems().remove(sEntry);
            } else {
                mAdapter.getSelectedItems().add(sEntry);
            }
            // Redraws the rows so each checkbox matches the new selection.
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Every search edit drops the current selection, including the edit made by the clear
        // button.
        mAdapter.clearSelectedItems();
        if (s != null && s.length() != 0) {
            clearText.setVisibility(View.VISIBLE);
        } else {
            clearText.setVisibility(View.INVISIBLE);
        }
        // Filtering runs off the UI thread, and the list changes only once publishResults has run.
        mAdapter.getFilter().filter(String.valueOf(s), new MyFilterListener());
    }

    private int getContactListType() {
        // The host activity must implement GetContactListTypeCallBack, or this cast throws
        // ClassCastException. When no activity is attached, TYPE_EMAIL is used.
        GetContactListTypeCallBack sCallBack = (GetContactListTypeCallBack) getActivity();
        return sCallBack != null ? sCallBack.getContactListType() : TYPE_EMAIL;
    }

    /**
     * Adapter that shows a header, the filtered recent contacts, a second header and then the
     * filtered loaded contacts. It ignores ArrayAdapter's own storage and overrides getCount,
     * getItem and getView.
     */
    public class ContactsListAdapter extends ArrayAdapter<ContactsEntry> {

        /**
         * TYPE_AUTOCOMP hides each row's checkbox in getView. TYPE_LISTVIEW leaves the checkbox
         * visible.
         */
        public static final int TYPE_LISTVIEW = 0x01;// select contacts action;

        public static final int TYPE_AUTOCOMP = 0x02;// contacts autoCompleteTextView item;

        private LayoutInflater sInflater;

        /**
         * Full loaded list; performFiltering reads it as the source for contactFiltList.
         */
        private ArrayList<ContactsEntry> contactList = new ArrayList<ContactsEntry>();

        private ContactsFilter mFilter;

        private ArrayList<ContactsEntry> selectedList = new ArrayList<ContactsEntry>();

        /**
         * Unfiltered recent contacts built by addLastUseContacts; performFiltering copies matches
         * into lastUseContactFiltList.
         */
        private ArrayList<ContactsEntry> lastUseContact = new ArrayList<ContactsEntry>();

        /**
         * The filtered lists are the only ones getCount, getItem and getView read. publishResults
         * replaces both.
         */
        private ArrayList<ContactsEntry> contactFiltList = new ArrayList<ContactsEntry>();

        private ArrayList<ContactsEntry> lastUseContactFiltList = new ArrayList<ContactsEntry>();

        private int mType = TYPE_LISTVIEW;

        public ContactsListAdapter(Context context, int textViewResourceId, int type) {
            super(context, textViewResourceId);
            sInflater = LayoutInflater.from(context);
            mFilter = new ContactsFilter();
            mType = type;
        }

        public void addAllItems(ArrayList<ContactsEntry> list) {
            // Stores the caller's list by reference. Nothing on screen changes until the filter
            // runs again.
            contactList = list;
        }

        /**
         * Appends to the entries already in lastUseContact. A null or empty map, or an op_type
         * outside the three TYPE_ values, adds nothing. The phone or email test is applied to the
         * map key.
         */
        public void addLastUseContacts(HashMap<String, String> last_use_contacts, int op_type) {
            if (last_use_contacts != null && last_use_contacts.size() > 0) {
                Iterator<String> iterator = last_use_contacts.keySet().iterator();
                while (iterator.hasNext()) {
                    String sKey = iterator.next();
                    String sValue = last_use_contacts.get(sKey);
                    switch (op_type) {
                        case TYPE_ALL:
                            addLastUseContact(sKey, sValue);
                            break;
                        case TYPE_PHONE:
                            if (Common.isPhoneNumber(sKey)) {
                                addLastUseContact(sKey, sValue);
                            }
                            break;
                        case TYPE_EMAIL:
                            if (Common.isEmail(sKey)) {
                                addLastUseContact(sKey, sValue);
                            }
                            break;
                    }
                }
            }
        }

        private void addLastUseContact(String key, String value) {
            ContactsEntry sContactsEntry = new ContactsEntry();
            // Key and value are swapped here: the map key becomes the entry's value, shown in the
            // data line, and the map value becomes the entry's key, shown in the name line.
            sContactsEntry.value = key;
            sContactsEntry.key = value;
            lastUseContact.add(sContactsEntry);
        }

        public ArrayList<ContactsEntry> getSelectedItems() {
            return selectedList;
        }

        public void clearSelectedItems() {
            selectedList.clear();
        }

        @Override
        public ContactsEntry getItem(int position) {
            ContactsEntry sContactsEntry = null;
            // With 2 recent and 5 other entries, getCount is 9: position 0 is a header, 1 and 2
            // map to recent indexes 0 and 1, 3 is the second header, and 4 to 8 map to other
            // indexes 0 to 4. Header positions give null.
            int lastUseCount = lastUseContactFiltList.size();
            if (lastUseCount > 0) {
                if (position > 0 && position < lastUseCount + 1) {
                    sContactsEntry = lastUseContactFiltList.get(position - 1);
                } else if (position > lastUseCount + 1
                        && position < lastUseCount + 2 + contactFiltList.size()) {
                    sContactsEntry = contactFiltList.get(position - lastUseCount - 2);
                }
            } else {
                // With no recent entries there are no headers, so positions map straight to
                // contactFiltList indexes.
                sContactsEntry = contactFiltList.get(position);
            }
            return sContactsEntry;
        }

        @Override
        public int getCount() {
            // Adds the two header rows only when recent entries are shown.
            return contactFiltList.size() + lastUseContactFiltList.size()
                    + (lastUseContactFiltList.size() > 0 ? 2 : 0);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;

            // Header rows are new TextViews with no tag. When one comes back as convertView, the
            // getTag() check below inflates a fresh item row instead of casting it.
            if (lastUseContactFiltList.size() > 0) {
                if (position == 0) {
                    TextView textView = new TextView(getContext());
                    view = textView;
                    textView.setBackgroundColor(getContext().getResources().getColor(R.color.gray));
                    textView.setClickable(false);
                    textView.setText(R.string.text_ofenuse_contact);
                    return view;
                } else if (position == lastUseContactFiltList.size() + 1) {
                    TextView textView = new TextView(getContext());
                    view = textView;
                    textView.setText(R.string.text_other_contact);
                    textView.setBackgroundColor(getContext().getResources().getColor(R.color.gray));
                    textView.setClickable(false);
                    return view;
                }
            }

            ViewHolder sViewHolder = null;
            // Reuses a recycled item row through its ViewHolder, so findViewById runs only when a
            // row is inflated.
            if (convertView != null && convertView.getTag() != null) {
                sViewHolder = (ViewHolder) convertView.getTag();
            } else {
                convertView = sInflater.inflate(R.layout.kb_select_contacts_item, null);
                sViewHolder = new ViewHolder();
                sViewHolder.text_name = (TextView) convertView
                        .findViewById(R.id.contacts_item_name);
                sViewHolder.text_data = (TextView) convertView
                        .findViewById(R.id.contacts_item_data);
                sViewHolder.checkBox = (CheckBox) convertView
                        .findViewById(R.id.contacts_item_checkbox);
                convertView.setTag(sViewHolder);
            }
            if (mType == TYPE_AUTOCOMP) {
                sViewHolder.checkBox.setVisibility(View.GONE);
            }
            ContactsEntry sEntry = getItem(position);
            sViewHolder.text_name.setText(sEntry.key);
            sViewHolder.text_data.setText(sEntry.value);
            sViewHolder.checkBox.setTag(sEntry);
            // Sets the checked state on every bind, because a recycled row still shows the state
            // of the entry it last held.
            if (selectedList.contains(sEntry)) {
                sViewHolder.checkBox.setChecked(true);
            } else {
                sViewHolder.checkBox.setChecked(false);
            }
            // The header branches have already returned, so this returns the item row.
            return view != null ? view : convertView;
        }

        @Override
        public Filter getFilter() {
            return mFilter;
        }

        class ContactsFilter extends Filter {
            ArrayList<ContactsEntry> sContactFiltList;

            ArrayList<ContactsEntry> sLastUseContactFiltList;

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Runs on the filter's worker thread. Results go into fresh lists carried in the
                // FilterResults, and publishResults swaps them in on the UI thread.
                ArrayList<ContactsEntry> sContactFiltList = new ArrayList<ContactsEntry>();
                ArrayList<ContactsEntry> sLastUseContactFiltList = new ArrayList<ContactsEntry>();
                // Matching is a case-insensitive substring test on either the entry's key or its
                // value. For example, "ann" keeps an entry whose key is "Anna". A null or empty
                // constraint keeps every entry.
                if (constraint != null && constraint.length() != 0) {
                    String filterKey = constraint.toString().toLowerCase();
                    for (ContactsEntry items : contactList) {
                        if (items.key.toLowerCase().contains(filterKey)
                                || items.value.toLowerCase().contains(filterKey)) {
                            sContactFiltList.add(items);
                        }
                    }

                    for (ContactsEntry items : lastUseContact) {
                        if (items.key.toLowerCase().contains(filterKey)
                                || items.value.toLowerCase().contains(filterKey)) {
                            sLastUseContactFiltList.add(items);
                        }
                    }
                } else {
                    sContactFiltList.addAll(contactList);
                    sLastUseContactFiltList.addAll(lastUseContact);
                }
                // Both lists are returned in the FilterResults for publishResults to read.
                FilterResults sResults = new FilterResults();
                // publishResults reads the lists by position, so their order here must match:
                // index 0 holds the other contacts and index 1 the recent ones.
                sResults.values = new Object[] {
                        sContactFiltList, sLastUseContactFiltList
                };
                sResults.count = sContactFiltList.size() + sLastUseContactFiltList.size();
                return sResults;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                Object[] sLists = (Object[]) results.values;
                ArrayList<ContactsEntry> sContactFiltList = (ArrayList<ContactsEntry>) sLists[0];
                ArrayList<ContactsEntry> sLastUseContactFiltList = (ArrayList<ContactsEntry>) sLists[1];
                // Clears the lists being replaced, then points the adapter at the new ones; it
                // does not copy entries.
                contactFiltList.clear();
                lastUseContactFiltList.clear();
                contactFiltList = sContactFiltList;
                lastUseContactFiltList = sLastUseContactFiltList;
                // Makes the ListView query getCount again, so header rows appear or vanish with
                // the recent entries.
                notifyDataSetChanged();
            }
        }

    }

    /**
     * Holds a row's views and is stored as the row's tag.
     */
    class ViewHolder {
        public TextView text_name;

        public TextView text_data;

        public CheckBox checkBox;
    }

    class LoadContactList extends AsyncTask<String, String, ArrayList<ContactsEntry>> {

        ContactsUtil sContactsUtil;

        @Override
        protected ArrayList<ContactsEntry> doInBackground(String... params) {
            // Kept in a field so cancelLoadContacts can ask the loader to stop. Before
            // doInBackground runs, the field is null and only the task itself is cancelled.
            sContactsUtil = new ContactsUtil();
            // Runs on the worker thread; the list type is read from the host activity here.
            return sContactsUtil.loadContacts(getContactListType(), getActivity());
        }

        public void cancelLoadContacts() {
            if (sContactsUtil != null) {
                sContactsUtil.cancel();
            }
            // Calls cancel(true) only while the task is running, which interrupts the worker
            // thread. A pending or finished task is left as it is.
            if (getStatus() == Status.RUNNING) {
                cancel(true);
            }
        }

        @Override
        protected void onPostExecute(ArrayList<ContactsEntry> result) {
            // The progress view is hidden even when loading gives null; the adapter is filled only
            // when a result arrives.
            setListShown(true);
            if (result != null && mAdapter != null) {
                // Recent contacts come from the stored user info and are limited to the same list
                // type as the loaded contacts.
                mAdapter.addLastUseContacts(mUserInfoPref.getUserInfo().getContacts(),
                        getContactListType());
                mAdapter.addAllItems(result);
                // The current search text is applied to the loaded entries.
                mAdapter.getFilter().filter(tvSearch.getText().toString(), new MyFilterListener());
            }
        }

    }

    class MyFilterListener implements Filter.FilterListener {

        @Override
        public void onFilterComplete(int count) {

        }

    }

    class MyHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
        }
    }

    /**
     * Must be implemented by the host activity to choose which contacts are loaded.
     */
    public interface GetContactListTypeCallBack {
        public abstract int getContactListType();
    }
}
