/*
 * Shows the phone book fetched from the comm layer as a checkable list and sends the typed message
 * from it. onCreateView wires the buttons and search field, registers a phone-book handler and
 * then requests the book; the reply fills phoneBookNames and builds the adapter. Each search edit
 * runs the adapter's filter, which swaps filteredNames while keeping checks on the same names, and
 * rendering, recipient lookup and checked positions all read that list by position. Send
 * broadcasts when nothing is checked or multicasts to the checked entries plus the user's own id;
 * the chat button broadcasts a prefixed message and is kept off while any row is checked. Each
 * successful send finishes the activity.
 */
package fi.dallatra.ape;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import fi.dallatra.ape.comm.IApeCommHandler;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class PhonebookFragment extends Fragment {
    private ListView phoneBookListView;
    private EditText messageField;
    private EditText searchField;
    private Button sendButton;
    private String[] nameHelper;
    private ArrayList<String> phoneBookNames;
    /**
     * The list currently shown; list positions, checks and recipient lookup all index into it.
     */
    private ArrayList<String> filteredNames;
    /**
     * Null until the first phone-book reply arrives; the search listener does nothing before then.
     */
    private CustomAdapter adapter;
    private Logger log;
    private Button sendChatButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_phonebook, container, false);
        sendButton = rootView.findViewById(R.id.phonebook_send_button);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSendMessageClicked();
            }
        });

        sendChatButton = rootView.findViewById(R.id.phonebook_sendchat_button);
        sendChatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSendChatMessageClicked();
            }
        });

        phoneBookListView = rootView.findViewById(R.id.phonebook_listview);
        // Multiple choice lets several entries be checked as multicast recipients.
        phoneBookListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        log=LogManager.getLogger("PhoneBook");

        phoneBookListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The chat button is usable only while no row is checked, since a chat message is
                // only ever sent as a broadcast.
                if( phoneBookListView.getCheckedItemCount() > 0 ) {
                    sendChatButton.setEnabled(false);
                } else {
                    sendChatButton.setEnabled(true);
                }
            }
        });

        messageField = rootView.findViewById(R.id.phonebook_edittext);
        searchField=rootView.findViewById(R.id.phonebook_searchfield);
        addSearchListener();


        // The handler is registered before getPhoneBook is called, so it is in place when the
        // reply comes back.
        AppGlobals.getDefaultComm().setPhoneBookHandler(new IApeCommHandler() {
            @Override
            public void handlePhoneBook(String text) {
                // Return early if the fragment is no longer attached to an activity
                if (getActivity() == null) {
                    return;
                }
                // The reply is one entry per line; empty entries are skipped. Both
                // lists end up as the same object until a filter replaces filteredNames.
                nameHelper = text.split("\n");
                if (nameHelper != null) {
                    phoneBookNames=new ArrayList<>();
                    filteredNames=new ArrayList<>();
                    for (int i = 0; i < nameHelper.length; i++) {
                        if (!nameHelper[i].isEmpty()) {
                            phoneBookNames.add(nameHelper[i]);
                        }
                    }
                    filteredNames=phoneBookNames;
                    // Create adapter only when list of names is received in here
                    adapter = new CustomAdapter(getActivity().getApplicationContext(), android.R.layout.simple_list_item_multiple_choice, filteredNames);
                    // View.post runs setAdapter on the UI thread whichever thread delivers the
                    // reply.
                    phoneBookListView.post(new Runnable() {
                        public void run() {
                            phoneBookListView.setAdapter(adapter);
                        }
                    });
                }
            }
        });
        // A failed request is only logged; without a reply no adapter is set and the search field
        // has nothing to filter.
        try {
            AppGlobals.getDefaultComm().getPhoneBook();
        } catch (Exception ex) {
            log.error("getPhoneBook", ex);
        }


        return rootView;
    }

    private void onSendMessageClicked()
    {
        // A whitespace-only message is rejected, but the text that is sent is not trimmed.
        if(messageField.getText().toString().trim().equals("")) {
            Toast.makeText(getActivity().getApplicationContext(), getString(R.string.message_empty), Toast.LENGTH_SHORT).show();
            return;
        }
        // With nothing checked, the message is sent with sendMsg rather than to chosen recipients.
        if( phoneBookListView.getCheckedItemCount() == 0) {
            try {
                AppGlobals.getDefaultComm().sendMsg(messageField.getText().toString());
            } catch(Exception ex) {
                log.error("sendBroadcastMsg", ex);
                Toast.makeText(getActivity().getApplicationContext(), ex.toString(), Toast.LENGTH_SHORT).show();
                return;
            }
            // The activity finishes only after a send succeeds; on an exception the toast shows
            // and the typed message stays.
            getActivity().finish();
        }
        else{
            Log.d("testiii","checked items: "+ phoneBookListView.getCheckedItemCount());
            List<String> receivers=new ArrayList<>();
            SparseBooleanArray checked_rows;
            // Checked positions index filteredNames, which is why checks are carried over whenever
            // the filter swaps that list.
            checked_rows=phoneBookListView.getCheckedItemPositions();
            for(int i=0;i<phoneBookListView.getCount();i++) {
                if (checked_rows.get(i)) {
                    // The recipient id is taken from characters 2 to 5 of the entry and trimmed;
                    // for an entry "0 1234 Alice" that is "1234".
                    receivers.add((filteredNames.get(i)).substring(2,6).trim());
                }
            }
            // The sender's own short user id is always appended as a recipient.
            receivers.add(String.valueOf(AppGlobals.getDefaultComm().getSessionInfo().ShortUserId));
            String[] sendList=receivers.toArray(new String[receivers.size()]);

            try{
                AppGlobals.getDefaultComm().sendMulticastMsg(sendList,messageField.getText().toString());
            }catch (Exception ex)
            {
                log.error("sendMulticastMsg",ex);
                Toast.makeText(getActivity().getApplicationContext(), ex.toString(), Toast.LENGTH_SHORT).show();
                return;
            }
            getActivity().finish();
        }
    }

    /**
     * Chat messages are only broadcast: a checked row shows an error instead, and the text gets an
     * {APECHAT} prefix before sendMsg.
     */
    public void onSendChatMessageClicked() {
        if (getActivity() != null) {
            if (messageField.getText().toString().trim().equals("")) {
                Toast.makeText(getActivity().getApplicationContext(), getString(R.string.message_empty), Toast.LENGTH_SHORT).show();
	        } else {
	            if( phoneBookListView.getCheckedItemCount() > 0 ) {
	                Toast.makeText(getActivity().getApplicationContext(), getString(R.string.chat_message_error), Toast.LENGTH_SHORT).show();
	            } else {
	                try {
	                    AppGlobals.getDefaultComm().sendMsg("{APECHAT}" + messageField.getText().toString());
	                } catch(Exception ex) {
	                    log.error("sendBroadcastMsg", ex);
	                    Toast.makeText(getActivity().getApplicationContext(), ex.toString(), Toast.LENGTH_SHORT).show();
	                    return;
	                }
	                getActivity().finish();
	            }
	        }
	    }
	}

    /**
     * Renders and filters filteredNames rather than the list handed to the superclass; getCount
     * and getView both read the field, so replacing it and calling notifyDataSetChanged is enough
     * to refresh the list.
     */
    private class CustomAdapter extends ArrayAdapter<String> implements Filterable
    {
        @Override
        public int getCount() {
            return filteredNames.size();
        }
        public CustomAdapter(Context context, int resource, List<String> objects) {
            super(context, resource, objects);
        }
        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = LayoutInflater.from(getContext())
                        .inflate(android.R.layout.select_dialog_multichoice, parent, false);
            }
            // The first space-separated token selects the colour: "0" paints the row red, anything
            // else dark green, so "0 1234 Alice" shows in red.
            String[] item = filteredNames.get(pos).split(" ");
            TextView checkedTextView = view.findViewById(android.R.id.text1);
            // Text from index 7 on is shown, so the first seven characters never appear; "0 1234
            // Alice" reads "Alice".
            checkedTextView.setText(filteredNames.get(pos).substring(7));
            if(item[0].equals("0"))
            {
                checkedTextView.setTextColor(Color.RED);
            }
            else
            {
                checkedTextView.setTextColor(getResources().getColor(R.color.apeDarkGreen));
            }
            return checkedTextView;
        }

        @Override
        public Filter getFilter() {
            Filter filter=new Filter() {
                @Override
                protected void publishResults(CharSequence charSequence, FilterResults results) {
                    Log.d("testiii","result count: "+ results.count);
                    // Checks follow their names into the new list, so each checked position still
                    // points at a name the user checked; a name the filter hides loses its check.
                    SparseBooleanArray checked_rows=phoneBookListView.getCheckedItemPositions();
                    List<String> checkedNames=new ArrayList<>();
                    // Names are collected before the swap because the checked positions still
                    // refer to the old filteredNames.
                    for(int i=0;i<filteredNames.size();i++) {
                        if (checked_rows.get(i)) {
                            checkedNames.add(filteredNames.get(i));
                        }
                    }
                    phoneBookListView.clearChoices();
                    // From here on filteredNames is the filter's new list, no longer the same
                    // object as phoneBookNames.
                    filteredNames=(ArrayList)results.values;
                    for(String name : checkedNames) {
                        // indexOf picks the first equal entry, so with duplicate names only the
                        // first copy gets the check back.
                        int pos=filteredNames.indexOf(name);
                        if (pos >= 0) {
                            phoneBookListView.setItemChecked(pos, true);
                        }
                    }
                    // Re-applies the chat-button rule, as the restored checks may differ from
                    // those before the filter.
                    sendChatButton.setEnabled(phoneBookListView.getCheckedItemCount() == 0);
                    Log.d("testiii",filteredNames.toString());
                    notifyDataSetChanged();
                }

                @Override
                protected FilterResults performFiltering(CharSequence charSequence) {
                    FilterResults filterResults=new FilterResults();
                    ArrayList<String> hits=new ArrayList<>();
                    // Both the query and each entry are lowercased, making the match
                    // case-insensitive: "ali" finds "0 1234 Alice".
                    charSequence=charSequence.toString().toLowerCase();
                    Log.d("testiii","filtering by: "+charSequence.toString());
                    for(int i=0;i<phoneBookNames.size();i++)
                    {
                        if(phoneBookNames.get(i).toLowerCase().contains(charSequence.toString())){
                            hits.add(phoneBookNames.get(i));
                            Log.d("testiii","hit: "+ phoneBookNames.get(i));
                        }
                    }

                    //Assign results
                    filterResults.count=hits.size();
                    filterResults.values=hits;
                    Log.e("VALUES",filterResults.values.toString());
                    return filterResults;
                }
            };
            return filter;
        }
    }
    private void addSearchListener()
    {
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Typing before the first reply does nothing, and each change re-filters from the
                // whole phone book.
                if(adapter!=null){
                    adapter.getFilter().filter(s);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }
}
