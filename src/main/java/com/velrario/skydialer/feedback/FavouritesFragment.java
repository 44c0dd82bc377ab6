/*
 * Shows the saved favourites from SkyDialer's contact store in a DragSortListView through
 * FavouritesAdapter. A long press opens the ShortcutHelper context menu unless drag mode is on; in
 * drag mode rows are dragged by their handle, and a drop moves the favourite in the store and
 * redraws the list. While the view exists, a store listener calls refreshList, but only when the
 * host ContactList reports that the favourites page is showing. refreshList redraws only when the
 * store is marked dirty, then clears the mark. Tapping a row opens the contact through
 * SkyDialer.showContact.
 */
package com.velrario.skydialer.feedback;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;
import com.velrario.skydialer.R;
import com.velrario.skydialer.SkyDialer;
import com.velrario.skydialer.activities.ContactList;
import com.velrario.skydialer.adapter.FavouritesAdapter;
import com.velrario.skydialer.favourites.FavouritesManager;
import com.velrario.skydialer.favourites.ShortcutHelper;

public class FavouritesFragment extends Fragment {
    private DragSortListView listView;
    private View rootView;
    private DragSortController dragController;
    private FavouritesAdapter adapter;
    private boolean dragEnabled;
    private FavouritesManager.FavouritesListener favouritesListener;

    private View getContextMenuView(MenuItem item)
    {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        if (info.targetView instanceof com.mobeta.android.dslv.DragSortItemView)
        {
            // Extract the real view from the list item wrapper.
            return ((com.mobeta.android.dslv.DragSortItemView) info.targetView).getChildAt(0);
        } else
            return info.targetView;
    }

    /**
     * Before onActivityCreated has built the adapter this does nothing and leaves the dirty flag
     * set, so a later call still picks up the change.
     */
    public void refreshList()
    {
        if (!isAdded())
            return;

        if (isAdded() &&
                SkyDialer.getContactStore().isDirty() &&
                adapter != null) {
            adapter.notifyDataSetChanged();
            SkyDialer.getContactStore().setDirty(false);
        }
    }

    /**
     * Drag mode and the context menu exclude each other: turning drag on unregisters the menu, and
     * turning it off registers it again. Expects onActivityCreated to have set listView and
     * adapter.
     */
    public void setDragEnabled(boolean enabled) {
        if (!isAdded())
            return;

        dragEnabled = enabled;
        if(enabled) {
            // If drag is enabled, then we do not want the context menu (long press means drag-drop instead)
            unregisterForContextMenu(listView);
        }
        else {
            // Restore the context menu when dragging is off
            registerForContextMenu(listView);
        }

        // Setup the drag controller if not already setup
        if(dragController==null) {
            // Built on the first call and then kept. ON_DOWN starts a drag as soon as a touch
            // lands on the view with id drag_handle, and the controller serves as both float-view
            // manager and touch listener.
            dragController = new DragSortController(listView);
            dragController.setDragInitMode(DragSortController.ON_DOWN);
            dragController.setDragHandleId(R.id.drag_handle);
            listView.setFloatViewManager(dragController);
            listView.setOnTouchListener(dragController);
        }

        listView.setDragEnabled(enabled);
        // Redraws the rows after the mode change.
        adapter.notifyDataSetChanged();
    }

    public boolean isDragEnabled() {
        return dragEnabled;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        listView = (DragSortListView) rootView.findViewById(R.id.address_list);
        View v = rootView.findViewById(R.id.empty_favourites_message);
        listView.setEmptyView(v);

        adapter = new FavouritesAdapter(getActivity(), this);
        listView.setAdapter(adapter);

        listView.setDropListener(new DragSortListView.DropListener()
        {
            @Override
            public void drop(int from, int to)
            {
                // from and to are list positions; the store reorders its favourites, and then the
                // adapter redraws from the store.
                SkyDialer.getContactStore().moveFavourite(from, to);
                adapter.notifyDataSetChanged();
            }
        });

        registerForContextMenu(listView);

        // Removed again when the view is destroyed
        favouritesListener = new FavouritesManager.FavouritesListener() {
            @Override
            public void onFavouritesChanged(FavouritesManager.FavouritesChangedEvent event) {
                // getActivity returns null once the fragment is detached, which the null check
                // covers; the cast assumes the host is a ContactList.
                ContactList parent = ((ContactList) getActivity());
                if(parent!=null && parent.isOnFavouritesPage())
                    refreshList();
            }
        };
        SkyDialer.getContactStore().addListener(favouritesListener);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
            {
                // Assumes every row is wrapped in DragSortItemView with a Long tag on its
                // first child.
                View contactContainer = ((com.mobeta.android.dslv.DragSortItemView)view).getChildAt(0);
                long contactId = (Long) contactContainer.getTag();
                SkyDialer.showContact(contactId);
            }
        });
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        View v = getContextMenuView(item);

        // Uses the same tag layout as the contacts list, plus the name from the R.id.contact_name
        // tag, which is passed on to ShortcutHelper.
        long contactId = (Long) v.getTag();
        String phoneNumber = (String) v.getTag(R.id.phone_number);
        String contactName =(String) v.getTag(R.id.contact_name);
        int id = item.getItemId();

        if(ShortcutHelper.handleMenuAction(getActivity(), contactId, phoneNumber, id, contactName))
            return true;

        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        // Passes true where ContactListFragment passes false.
        ShortcutHelper.addContextMenuItems(menu, true);
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Removes the listener added in onActivityCreated, so store events stop reaching this
        // fragment once its view is gone.
        SkyDialer.getContactStore().removeListener(favouritesListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.fragment_favourite_list, container, false);
        // Runs before onActivityCreated, so when the fragment is first created the adapter is
        // still null and nothing is redrawn here.
        refreshList();

        return rootView;
    }
}
