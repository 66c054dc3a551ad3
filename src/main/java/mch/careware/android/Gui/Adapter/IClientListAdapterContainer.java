/*
 * Contract for a holder of client search results: reading and clearing the list, appending batches
 * from a list or array, and an offline notice.
 */
package mch.careware.android.Gui.Adapter;

import java.util.ArrayList;

import mch.careware.android.Entities.Gui.ClientSearchItem;

public interface IClientListAdapterContainer {

    ArrayList<ClientSearchItem> getClientList();
    ClientSearchItem getClientListItem(int position);
    int getClientListSize();

    void clearClientListItem();
    void addClientListItem(ArrayList<ClientSearchItem> collection);
    void addClientListItem(ClientSearchItem[] collection);

    void notifyOffline();
}
