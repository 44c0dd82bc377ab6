/*
 * Lists device contacts that have a phone number, read from the system contacts provider by one
 * CursorLoader (id 0) into a ContactCursorAdapter and sorted by display name without regard to
 * case. The name filter works through the shared filterArgs array: FilterWatcher rewrites its LIKE
 * pattern and restarts the loader, and onCreateLoader hands that same array to each new
 * CursorLoader. Tapping a row toggles that contact's expanded flag in PhotoCache and rebinds its
 * numbers, and a long press opens the ShortcutHelper menu. A ContentObserver only marks that
 * contacts changed and clears PhotoCache's contacts, and the reload itself waits for onResume.
 */
package com.velrario.skydialer.feedback;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.google.firebase.crash.FirebaseCrash;
import com.velrario.skydialer.R;
import com.velrario.skydialer.SkyDialer;
import com.velrario.skydialer.adapter.ContactCursorAdapter;
import com.velrario.skydialer.favourites.ContactUtils;
import com.velrario.skydialer.favourites.ShortcutHelper;
import com.velrario.skydialer.model.PhotoCache;

public class ContactListFragment extends Fragment implements LoaderManager.LoaderCallbacks
{
    /**
     * Column order matters: onItemClick reads the contact id with getLong(0), so _ID must stay
     * first.
     */
    @SuppressLint("InlinedApi")
    private static final String[] projection = {
            ContactsContract.Contacts._ID,
            ContactsContract.Contacts.LOOKUP_KEY,
            ContactsContract.Contacts.DISPLAY_NAME_PRIMARY,
            ContactsContract.Contacts.HAS_PHONE_NUMBER,
            ContactsContract.Contacts.PHOTO_THUMBNAIL_URI
    };
    /**
     * One-element argument array for the single ? in onCreateLoader's selection. It starts as "%",
     * which matches every name, and FilterWatcher overwrites element 0 in place so the next
     * restartLoader picks up the new pattern.
     */
    private final String[] filterArgs = {"%"};
    private ContactCursorAdapter adapter;
    private EditText filterEditText;
    private ListView listView;
    private boolean contentChanged;
    private View rootView;
    private ContentObserver contactsObserver;

    /**
     * Returns the row view whose tags onContextItemSelected reads.
     */
    private View getContextMenuView(MenuItem item)
    {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // The list may wrap each row in DragSortItemView, while the tags sit on its first
        // child.
        if (info.targetView instanceof com.mobeta.android.dslv.DragSortItemView)
        {
            // Extract the real view from the list item wrapper.
            return ((com.mobeta.android.dslv.DragSortItemView) info.targetView).getChildAt(0);
        } else
            return info.targetView;
    }

    /**
     * Called by the host to show the filter field, focus it and ask for the soft keyboard. It does
     * nothing while the fragment is detached, because getActivity would be null then.
     */
    public void showFilter()
    {
        if(!isAdded())
            return;

        filterEditText.setVisibility(View.VISIBLE);
        filterEditText.requestFocus();

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(filterEditText, InputMethodManager.SHOW_IMPLICIT);
    }

    public void swapCursor(Loader loader, Cursor data)
    {
        adapter.swapCursor(data);
    }

    /**
     * Restarts loader 0 so a fresh query runs with the current filterArgs. With force false the
     * restart happens only when the AutoExpandFavourites preference is true. For example,
     * onCreateView passes false, so with the preference off the first load comes from initLoader
     * in onActivityCreated, while onResume passes true after a contact change.
     */
    public void reloadContacts(boolean force)
    {
        if(!isAdded())
            return;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        boolean autoExpand = prefs.getBoolean("AutoExpandFavourites", false);

        if (isAdded()) {
            // Reload only when forced or when the auto-expand preference is set
            if (force || autoExpand)
                getLoaderManager().restartLoader(0, null, this);
        }
    }

    /**
     * Returns false while detached and before onActivityCreated has looked up filterEditText.
     */
    public boolean isFilterVisible()
    {
        if(!isAdded())
            return false;

        if(filterEditText!=null &&
           filterEditText.getVisibility()== View.VISIBLE)
            return true;

        return false;
    }

    /**
     * Clearing the text fires FilterWatcher.afterTextChanged, which resets the pattern to "%%"
     * (matching every name) and restarts the loader, so hiding the filter also restores the full
     * list.
     */
    public void hideFilter()
    {
        if(!isAdded())
            return;

        filterEditText.setText("");
        filterEditText.setVisibility(View.GONE);

        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(filterEditText.getWindowToken(), 0);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // rootView is set in onCreateView, which runs before this method, so these lookups depend
        // on that order.
        listView = (ListView) rootView.findViewById(R.id.address_list);
        filterEditText = (EditText) rootView.findViewById(R.id.filter_contact);

        SkyDialer.setListView(listView);

        // Define the adapter and cursor wrapper around the data to be displayed.
        adapter = new ContactCursorAdapter(getActivity());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                Adapter listAdapter = parent.getAdapter();
                // The item is cast to the adapter's cursor placed on the tapped row; column 0 is
                // the _ID from projection.
                Cursor cursor = (Cursor) listAdapter.getItem(position);

                long contactId = cursor.getLong(0);
                // An unknown contact counts as collapsed, so the first tap expands it and the
                // second collapses it.
                boolean expanded = !PhotoCache.isExpanded(contactId);
                PhotoCache.setExpanded(contactId, expanded);
                ContactUtils.bindNumberList(getActivity(), view, contactId, expanded);
            }
        });

        // From here on a long press opens the menu built in onCreateContextMenu.
        registerForContextMenu(listView);

        View emptyView = rootView.findViewById(R.id.empty_contacts_message);
        listView.setEmptyView(emptyView);

        Button btnGotoContacts = (Button) rootView.findViewById(R.id.goto_contacts_button);
        btnGotoContacts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opening the system contacts app can fail when no activity handles the intent;
                // the error is shown as a toast and reported instead of being thrown.
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(ContactsContract.Contacts.CONTENT_URI);
                    getActivity().startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(getActivity(), "Error loading the Contacts app", Toast.LENGTH_SHORT).show();
                    FirebaseCrash.report(e);
                }
            }
        });

        // Register for FilterEditText
        FilterWatcher filterWatcher = new FilterWatcher(this);
        filterEditText.addTextChangedListener(filterWatcher);

        // Register for contact changes, until the view is destroyed
        contactsObserver = new ContentObserver(null)
        {
            @Override
            public void onChange(boolean selfChange)
            {
                super.onChange(selfChange);
                // Just set a flag that causes us to reload the contact list on resume
                contentChanged = true;
                // Empties PhotoCache's contact table, so getContact no longer returns entries
                // stored before the change.
                PhotoCache.clearContacts();
            }
        };
        // Passing true also reports changes to URIs below CONTENT_URI. onDestroyView unregisters
        // this observer, so each registration lasts one view lifetime.
        getActivity().getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, contactsObserver);

        // Ask the loader infrastructure to load the data.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        if(!isAdded())
            return false;

        View container = getContextMenuView(item);
        // The row's plain tag must hold a Long contact id, and a missing tag makes this unboxing
        // throw. The number comes from the R.id.phone_number tag, and null is passed in place of a
        // name.
        long contactId = (Long) container.getTag();
        String phoneNumber = (String) container.getTag(R.id.phone_number);
        int id = item.getItemId();

        if(ShortcutHelper.handleMenuAction(getActivity(), contactId, phoneNumber, id, null))
            return true;

        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        // Passes false where FavouritesFragment passes true to the same helper.
        ShortcutHelper.addContextMenuItems(menu, false);
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args)
    {
        // Keeps only contacts with a phone number whose primary display name matches the LIKE
        // pattern in filterArgs[0].
        String rawCondition = "(" + ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER + " != 0 ) AND (" +
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME_PRIMARY + " LIKE ? )";

        // Each restart builds a new CursorLoader from the array's current contents, and NOCASE
        // makes the display_name sort ignore case.
        return new CursorLoader(getActivity(), ContactsContract.Contacts.CONTENT_URI, projection, rawCondition, filterArgs,
                "display_name COLLATE NOCASE ASC");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.fragment_contact_list, container, false);

        // Loads the contacts now only if the auto-expand preference is set
        reloadContacts(false);

        return rootView;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Pairs with the registration in onActivityCreated; without it the resolver would keep
        // calling an observer that belongs to a view that is gone.
        getActivity().getContentResolver().unregisterContentObserver(contactsObserver);
    }

    @Override
    public void onLoadFinished(Loader loader, Object data)
    {
        // CursorLoader keeps ownership of the cursor and closes the one it replaces after the
        // adapter has switched.
        swapCursor(loader, (Cursor) data);
    }

    @Override
    public void onLoaderReset(Loader loader)
    {
        // The loader is about to close its cursor, so the adapter drops it first.
        adapter.swapCursor(null);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Each resume starts with the filter hidden and cleared.
        hideFilter();

        // contentChanged is set by the observer, and the forced reload bypasses the
        // AutoExpandFavourites check.
        if (contentChanged)
            reloadContacts(true);
    }

    private class FilterWatcher implements TextWatcher
    {
        /**
         * The fragment itself, passed to restartLoader so that its onCreateLoader builds the new
         * query.
         */
        final LoaderManager.LoaderCallbacks<Cursor> callbacks;

        public FilterWatcher(LoaderManager.LoaderCallbacks<Cursor> callbacks)
        {
            this.callbacks = callbacks;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}

        @Override
        public void afterTextChanged(Editable s)
        {
            // Wraps the typed text in % wildcards so it matches anywhere in the name. Typing "an"
            // gives "%an%", which matches both "Plant" and "Antique", because SQLite LIKE ignores
            // ASCII case.
            filterArgs[0] = "%" + s.toString() + "%";

            // Runs on every edit, so each keystroke starts a new query with the updated
            // filterArgs.
            getLoaderManager().restartLoader(0, null, callbacks);

            // The adapter receives the plain text, without wildcards.
            adapter.setFilter(s.toString());
        }
    }
}
